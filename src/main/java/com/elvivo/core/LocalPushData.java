/*
 * Carries a local push message's name, text, repeat type and push time, and can be written to and
 * rebuilt from an Android Parcel.
 */
package com.elvivo.core;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalPushData implements Parcelable { 
	public String mNameString;     //消息名称
	public String mMsgString;      //消息内容
	public int    mRepeatType;	   //循环周期
	public double mPushTime;       //推送时间
	
	/**
	 * Stores the arguments as given, without checking any field.
	 */
	public LocalPushData(String _mNameString,String _mMsgString,int _mRepeatType,double _mPushTime) {
		mNameString = _mNameString;
		mMsgString = _mMsgString;
		mRepeatType = _mRepeatType;
		mPushTime = _mPushTime;
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them: two strings, an int, then a double.
	 * Changing one order without the other assigns values to the wrong fields.
	 */
	public LocalPushData(Parcel in) {
		mNameString = in.readString();
		mMsgString = in.readString();
		mRepeatType = in.readInt();
		mPushTime = in.readDouble();
	}
	
	// 这里是定义的一个CREATOR，必须定义，名字确定，系统通过名字来调用
	public static final Creator<LocalPushData> CREATOR = new Creator<LocalPushData>() {
		
		@Override
		public LocalPushData[] newArray(int size) {
			// 创建一个LocalPushData[]数组
			return new LocalPushData[size];
		}
		
		@Override
		public LocalPushData createFromParcel(Parcel source) {
			// 从Parcel中读取对象数据，并封装为实体对象
			return new LocalPushData(source);
		}
	};
	
	// 这个方法内容一般无需改变
	@Override
	public int describeContents() {
		// 直接返回0即可
		return 0;
	}
	
	// 这个方法的一般的格式在传递复杂类型的时候都一样，无需改变
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 在这个方法中我们把数据都“装”起来
		// 将客户需要的数据存入Parcel中
		dest.writeString(mNameString);
		dest.writeString(mMsgString);
		dest.writeInt(mRepeatType);
		dest.writeDouble(mPushTime);
	}
}// class LocalPushData
