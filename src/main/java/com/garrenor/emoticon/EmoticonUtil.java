/*
 * Builds, once and lazily, the tables that map each emoticon code to its drawable, the set of
 * emoji codes, the picker pages and one regex matching every code. setEmoticonSpans uses the regex
 * to lay image spans over codes in any text, and initPicker builds the paged picker from the same
 * pages and feeds taps to an EmoticonEditText. Every entry point calls init first, so callers need
 * no setup order.
 */
package com.garrenor.emoticon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrenor.joke.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情编码与图片的对应: the k-th code of smileys_pattern_one, _two and _three (taken in that
 * order) shows drawable smiley_k; emojis_pattern[i] (emoji characters) shows the drawable named
 * emojis_show[i]. The picker has one page per array, smileys first.
 */
public class EmoticonUtil {

	/**
	 * Code to drawable id; also the marker that init has finished, so it is assigned last.
	 */
	private static HashMap<String, Integer> sImages;
	/**
	 * Only the keys are used, as the set of emoji codes.
	 */
	private static HashMap<String, Boolean> sIsEmoji;
	/**
	 * One code array per picker page, in the order init reads them.
	 */
	private static List<String[]> sPages;
	/**
	 * Alternation of all codes, longest first.
	 */
	private static Pattern sPattern;

	/**
	 * Synchronized and guarded by sImages, which is assigned only at the end, so the tables are
	 * built once.
	 */
	private static synchronized void init(Context context) {
		if (sImages != null) {
			return;
		}
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		HashMap<String, Integer> images = new HashMap<String, Integer>();
		sIsEmoji = new HashMap<String, Boolean>();
		sPages = new ArrayList<String[]>();
		// k runs across all three smiley arrays, e.g. if the first holds 30 codes the second
		// starts at smiley_30.
		int k = 0;
		for (int arrayId : new int[] { R.array.smileys_pattern_one,
				R.array.smileys_pattern_two, R.array.smileys_pattern_three }) {
			String[] codes = res.getStringArray(arrayId);
			for (String code : codes) {
				// getIdentifier gives 0 when no drawable has that name; a code repeated in a later
				// array overwrites the earlier entry.
				images.put(code, res.getIdentifier("smiley_" + k++, "drawable", pkg));
			}
			sPages.add(codes);
		}
		String[] emojis = res.getStringArray(R.array.emojis_pattern);
		String[] shows = res.getStringArray(R.array.emojis_show);
		// emojis_show must hold at least as many names as emojis_pattern, matched by index.
		for (int i = 0; i < emojis.length; i++) {
			images.put(emojis[i], res.getIdentifier(shows[i], "drawable", pkg));
			sIsEmoji.put(emojis[i], true);
		}
		sPages.add(emojis);
		// Longer codes first, so that a code that begins another one does not hide it.
		List<String> codes = new ArrayList<String>(images.keySet());
		Collections.sort(codes, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder regex = new StringBuilder();
		for (String code : codes) {
			// Pattern.quote makes characters such as brackets in a code match literally.
			regex.append(regex.length() > 0 ? "|" : "").append(Pattern.quote(code));
		}
		sPattern = Pattern.compile(regex.toString());
		sImages = images;
	}

	/**
	 * Returns the text with each emoticon code shown as its image, or null for an empty text.
	 * width and height are the image size in pixels; when not above 0 the size is the text size
	 * of textView times scale. parseEmoji false leaves emoji characters as they are.
	 */
	public static SpannableString parseString2EmoticonSpannableString(
			Context context, TextView textView, CharSequence text, int width,
			int height, float scale, boolean parseEmoji) {
		if (text == null || text.length() == 0) {
			return null;
		}
		// textView is read only here, so it may be null when both sizes are positive; e.g. text
		// size 30 and scale 1.5 give 45 px images.
		if (width <= 0 || height <= 0) {
			width = height = (int) (textView.getTextSize() * scale);
		}
		SpannableString spannable = new SpannableString(text);
		setEmoticonSpans(context, spannable, width, height, parseEmoji);
		return spannable;
	}

	static boolean isEmoticon(Context context, String code) {
		init(context);
		return sImages.containsKey(code);
	}

	/**
	 * Puts an image span over each code in text that has none yet.
	 */
	static void setEmoticonSpans(Context context, Spannable text, int width,
			int height, boolean parseEmoji) {
		init(context);
		Matcher matcher = sPattern.matcher(text);
		while (matcher.find()) {
			String code = matcher.group();
			// Skipping codes that already lie under an ImageSpan lets the editor call this after
			// every change without stacking images.
			if ((!parseEmoji && sIsEmoji.containsKey(code))
					|| text.getSpans(matcher.start(), matcher.end(),
							ImageSpan.class).length > 0) {
				continue;
			}
			// A new drawable per match, each with its own bounds.
			Drawable drawable = context.getResources().getDrawable(sImages.get(code));
			drawable.setBounds(0, 0, width, height);
			// Exclusive at both ends, so text typed right next to a code is not drawn under its
			// image.
			text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
					matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Fills the picker (layout emoticon_picker): one page of emoticons per array, each ending
	 * with a delete cell; a tap inserts the code into editText.
	 */
	static void initPicker(View picker, final EmoticonEditText editText) {
		final Context context = picker.getContext();
		init(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		// 28 dp converted to pixels, e.g. 56 px at density 2.
		final int size = (int) (28 * context.getResources().getDisplayMetrics().density);
		final LinearLayout points = (LinearLayout) picker.findViewById(R.id.emoticonpagerselect);
		final List<View> pages = new ArrayList<View>();
		for (String[] codes : sPages) {
			// Each page keeps its own cell list, which the click listener below reads by position.
			final List<String> cells = new ArrayList<String>();
			Collections.addAll(cells, codes);
			// null stands for the delete cell
			cells.add(null);
			GridView grid = (GridView) inflater.inflate(R.layout.emoticon_one_page, null);
			grid.setAdapter(new ArrayAdapter<String>(context, 0, cells) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses the recycled cell when the grid offers one.
					TextView cell = (TextView) (convertView != null ? convertView
							: inflater.inflate(R.layout.emoticon_image, parent, false));
					String code = getItem(position);
					Drawable drawable = null;
					if (code != null) {
						drawable = context.getResources().getDrawable(sImages.get(code));
						drawable.setBounds(0, 0, size, size);
					}
					cell.setCompoundDrawables(null, drawable, null, null);
					// Emoticon cells show only their image; the delete cell shows only its text.
					cell.setText(code != null ? "" : context.getString(R.string.delete));
					return cell;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String code = cells.get(position);
					if (code != null) {
						editText.insertEmoticon(code);
					} else {
						editText.deleteEmoticon();
					}
				}
			});
			pages.add(grid);
			// One page dot per page; its selected state marks the current page.
			points.addView(inflater.inflate(R.layout.emoticon_point, points, false));
		}
		// init always makes four pages, so the first dot exists.
		points.getChildAt(0).setSelected(true);
		ViewPager pager = (ViewPager) picker.findViewById(R.id.emoticonviewpager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same grid view serves as the page's key object, which isViewFromObject
				// compares by identity.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < points.getChildCount(); i++) {
					points.getChildAt(i).setSelected(i == position);
				}
			}
		});
	}
}
