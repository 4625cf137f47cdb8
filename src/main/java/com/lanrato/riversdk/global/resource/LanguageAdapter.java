package com.lanrato.riversdk.global.resource;

import android.content.Context;

import com.lanrato.riversdk.router.template.IServices;

/**
 * Maps the game's configured language code to the one the brand uses, routed at
 * "/<brand>/language".
 */
public abstract class LanguageAdapter implements IServices {

    @Override
    public void init(Context context) {
    }

    public abstract int mapLanguage(int language);

    public int adaptLanguage(int language) {
        return mapLanguage(language);
    }
}
