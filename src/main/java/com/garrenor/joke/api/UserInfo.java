/*
 * Holds one user's profile and lets it travel between Android components as a Parcelable. Callers
 * fill it through the setters; writeToParcel and the Parcel constructor write and read the eleven
 * strings and then the three ints in one fixed order. CREATOR is how Android rebuilds an instance
 * from a Parcel. makeBrief turns gender, age and constellation into one short display line.
 */
package com.garrenor.joke.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrenor.utils.TimeUtils;

public class UserInfo implements Parcelable{

	private String account;
	private String nickname;
	private String avatar;
	private String luckImg;
	private String brief;
	private String constellation;
	private String description;
	private String birth_day;
	private String hobbies;
	private String reg_time;
    private String location;

	/**
	 * In makeBrief, show_birth equal to 1 enables the age part, and gender equal to 1 selects the
	 * male label while any other value, including 0, selects the female label.
	 */
	private int show_birth;
	private int show_location;
	private int gender;

	public UserInfo(){

	}

	
	public String getAccount() {
		return account;
	}


	public void setAccount(String account) {
		this.account = account;
	}


	public String getNickname() {
		return nickname;
	}


	public void setNickname(String nickname) {
		this.nickname = nickname;
	}


	public String getAvatar() {
		return avatar;
	}


	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}


	public String getLuckImg() {
		return luckImg;
	}


	public void setLuckImg(String luckImg) {
		this.luckImg = luckImg;
	}


	public String getBrief() {
		return brief;
	}


	public void setBrief(String brief) {
		this.brief = brief;
	}


	public String getConstellation() {
		return constellation;
	}


	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getBirthday() {
		return birth_day;
	}


	public void setBirthday(String birthday) {
		this.birth_day = birthday;
	}


	public String getHobbies() {
		return hobbies;
	}


	public void setHobbies(String hobbies) {
		this.hobbies = hobbies;
	}


	public String getRegtime() {
		return reg_time;
	}


	public void setRegtime(String regtime) {
		this.reg_time = regtime;
	}


	public int getShowbirth() {
		return show_birth;
	}


	public void setShowbirth(int showbirth) {
		this.show_birth = showbirth;
	}


	public int getShowlocation() {
		return show_location;
	}


	public void setShowlocation(int showlocation) {
		this.show_location = showlocation;
	}


	public int getGender() {
		return gender;
	}


	public void setGender(int gender) {
		this.gender = gender;
	}


	/**
	 * Android requires a public static final field named CREATOR to unparcel this type; newArray
	 * only allocates an array of nulls.
	 */
	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}

		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}
	};

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	public int describeContents() {
		return 0;
	}


	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}


	/**
	 * Reads must follow writeToParcel in the same order and types; a new field has to be added at
	 * the same position in both, or every later value is read into the wrong field.
	 */
	public UserInfo(Parcel in){
		account = in.readString();
		nickname = in.readString();
		avatar = in.readString();
		luckImg = in.readString();
		brief = in.readString();
		constellation = in.readString();
		description = in.readString();
		birth_day = in.readString();
		hobbies = in.readString();
		reg_time = in.readString();
        location = in.readString();
		show_birth = in.readInt();
		show_location = in.readInt();
		gender = in.readInt();
	}

	/**
	 * The flags argument arg1 is not used; values are written in the order the Parcel constructor
	 * reads them.
	 */
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(account);
		dest.writeString(nickname);
		dest.writeString(avatar);
		dest.writeString(luckImg);
		dest.writeString(brief);
		dest.writeString(constellation);
		dest.writeString(description);
		dest.writeString(birth_day);
		dest.writeString(hobbies);
		dest.writeString(reg_time);
        dest.writeString(location);
        dest.writeInt(show_birth);
		dest.writeInt(show_location);
		dest.writeInt(gender);
	}

	/**
	 * The parts are joined by two spaces; e.g. gender 1, show_birth 1, an age of 25 and
	 * constellation "X" give "男  25岁  X". The age is left out when campurateAge returns 0 or less,
	 * and the constellation is left out when it is null or empty.
	 */
	public String makeBrief() {
		String result = "女";
		if (gender == 1) {
			result = "男";
		}
		if (show_birth == 1) {
			int age = TimeUtils.campurateAge(birth_day);
			if (age > 0) {
				result = result + "  " + age + "岁";
			}
		}
		if (!TextUtils.isEmpty(constellation)) result = result + "  " + constellation;
		return result;
	}
}
