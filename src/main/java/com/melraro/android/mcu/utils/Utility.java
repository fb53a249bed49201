/*
 * Turns JSON response strings into GasDevice, LatestGasData or GasData objects through Gson. Each
 * method returns null for a null or empty string and builds a new Gson on every call; malformed
 * JSON makes Gson throw instead.
 */
package com.melraro.android.mcu.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.melraro.android.mcu.entity.GasData;
import com.melraro.android.mcu.entity.GasDevice;
import com.melraro.android.mcu.entity.LatestGasData;

public class Utility {
	public static GasDevice handleGasDeviceResponse(String ret){
		if(!TextUtils.isEmpty(ret)){
			
			Gson gson = new Gson();

			return gson.fromJson(ret, GasDevice.class);
		}
		return null;
	}
	
	/** 获取最新气体数据 */
	public static LatestGasData handleLatestGasResponse(String ret){
		if(!TextUtils.isEmpty(ret)){
			
			Gson gson = new Gson();

			return gson.fromJson(ret, LatestGasData.class);
		}
		return null;
	}

	public static GasData handleGasData(String ret){
		if(!TextUtils.isEmpty(ret)){
			
			Gson gson = new Gson();

			return gson.fromJson(ret, GasData.class);
		}
		
		return null;
	}
}
