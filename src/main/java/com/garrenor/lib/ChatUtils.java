package com.garrenor.lib;

import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;

import com.garrenor.joke.CommonActivity;
import com.garrenor.joke.JokeApplication;
import com.garrenor.joke.SwitchPageUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatUtils {

	 public static final CharSequence getherHyperLink(CharSequence text) {
		SpannableString ss = new SpannableString(text);
		
		Pattern numberPattern = Pattern.compile("\\d{5,}");
		Matcher numberMatcher = numberPattern.matcher(text);
		while (numberMatcher.find()) {
			int start = numberMatcher.start();
			int end = numberMatcher.end();
			// A run longer than 16 digits gets no span; for example, a 6-digit run is marked and a
			// 17-digit run is not.
			if(end - start <= 16){
				String numberUrl = text.toString().substring(start, end);

				ss.setSpan(new NumberSpan(numberUrl), start, end,
						SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		// Matching runs on lowercased text, but the URL is cut from the original text, so its case
		// is kept.
		Matcher webUrlMatcher = Patterns.WEB_URL.matcher(text.toString().toLowerCase());
		while (webUrlMatcher.find()) {
			int start = webUrlMatcher.start();
			int end = webUrlMatcher.end();
			
			// Digits inside a URL, such as the 12345 in "example.com/12345", lose their number
			// span so that only the URL span covers them.
			NumberSpan []ns = ss.getSpans(start, end, NumberSpan.class);
			for(NumberSpan numberSpan : ns){
				ss.removeSpan(numberSpan);
			}
		
			String url = text.toString().substring(start, end);
			String fragment = null;
			// The fragment from the original text is set aside and appended to the guessed URL; it
			// is kept only when "#" is not the first character.
			int fIndex = url.lastIndexOf("#");
			if(fIndex > 0){
				fragment = url.substring(fIndex);
			}
			
			String linkedUrl = url;
			if(!isJumpUrl(linkedUrl)){
				linkedUrl = URLUtil.guessUrl(url);
				
				if(fragment != null){
					linkedUrl += fragment;
				}
			}
			
			ss.setSpan(new TextURLSpan(linkedUrl), start, end,
					SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
		
		return ss;
	}
	
	/**
	 * For example, "see <a href=U>T</a>" becomes "see T", with T linked to U. A tag that lacks a
	 * title or an href is left in place.
	 */
	public CharSequence recognizeHyperlink(CharSequence text) {
		SpannableStringBuilder ss = new SpannableStringBuilder(text);
		String regex = "<a.*?/a>";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(ss);

		int start = 0;
		while (matcher.find(start)) {
			String titleRegex = ">.*?</a>";
			String linkRegex = "href=.*?>";

			String title = null;
			String linkedUrl = null;

			Pattern titlePattern = Pattern.compile(titleRegex);
			Matcher titleMatcher = titlePattern.matcher(matcher.group());
			// When there are several matches, the last one wins; replaceAll removes every ">" and
			// "</a>", including any inside the title.
			while (titleMatcher.find()) {
				title = titleMatcher.group().replaceAll(">|</a>", "");
			}

			Pattern linkPattern = Pattern.compile(linkRegex);
			Matcher linkMatcher = linkPattern.matcher(matcher.group());
			while (linkMatcher.find()) {
				linkedUrl = linkMatcher.group().replaceAll("href=|>", "");
			}

			if (title != null && linkedUrl != null) {
				ss.replace(matcher.start(), matcher.end(), title);
				ss.setSpan(new TextURLSpan(linkedUrl), matcher.start(),
						matcher.start() + title.length(),
						SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Scanning resumes just after the inserted title, so text that has already been
				// replaced is not matched again.
				start = matcher.start() + title.length();

				// The text has changed length after replace, so a new matcher is needed over the
				// edited builder.
				matcher = pattern.matcher(ss);
				matcher.reset();
			} else {
				// skip a tag that has no title or link
				start = matcher.end();
			}
		}

		return ss;
	}
	
	/**
	 * Clickable link whose target is fixed when it is built; isJumpUrl decides both how it opens
	 * and whether it is underlined.
	 */
	public static class TextURLSpan extends ClickableSpan {
		String text;
		boolean isJumpUrl = false;

		public TextURLSpan(String text) {
			this.text = text;
			isJumpUrl = isJumpUrl(text);
		}

		@Override
		public void onClick(View widget) {
			// Failures are swallowed, for example when there is no top activity or no app can
			// handle the intent.
			try {
				CommonActivity topActivity = JokeApplication.getTopActivity();
				if (isJumpUrl) {
					Uri uri = Uri.parse(text);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					topActivity.startActivity(it);
				} else {
					SwitchPageUtils.goWebView(topActivity,text);
				}
			} catch (Throwable e) {
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(isJumpUrl);
		}
	}
	
	/**
	 * Acts only as a marker: clicks do nothing and the empty updateDrawState keeps the digits
	 * looking like plain text.
	 */
	private static class NumberSpan extends URLSpan {

		public NumberSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
		}

		@Override
		public void updateDrawState(TextPaint ds) {
		}
	}
	
	private static boolean isJumpUrl(String url){
		boolean isJumpUrl = false;
		
		if(url.startsWith("joke://")){
			isJumpUrl = true;
		}
		
		return isJumpUrl;
	};
}
