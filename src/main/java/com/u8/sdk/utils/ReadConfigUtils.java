/*
 * Loads the properties asset u8_toast_text_config.properties into a Properties object. Any failure
 * is logged, and the method then returns whatever was loaded, which may be empty; it never returns
 * null.
 */
package com.u8.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class ReadConfigUtils {

    public static Properties getProperties(Context context) {

        Properties props = new Properties();
        //静态加载
        try {
            Log.d("U8SDK===", "读取配置文件11111111111");
            InputStream in = context.getAssets().open("u8_toast_text_config.properties");


            // Closing the reader also closes the asset stream. Loading through a Reader uses the
            // platform default charset rather than the ISO-8859-1 rules of load(InputStream).
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(in))) {
                props.load(bufferedReader);
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            Log.e("U8SDK===", "读取配置文件时发生异常");

        }

        Log.e("U8SDK===", "读取配置文件33333333333");
        return props;
    }

}
