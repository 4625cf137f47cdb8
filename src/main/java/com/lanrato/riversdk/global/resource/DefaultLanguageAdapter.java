/*
 * A language adapter registered under a router path; its mapping returns the given language code
 * unchanged.
 */
package com.lanrato.riversdk.global.resource;

import com.lanrato.riversdk.router.annotation.RiverRoute;

@RiverRoute(path = "/37games/language")
public class DefaultLanguageAdapter extends LanguageAdapter {

    @Override
    public int mapLanguage(int language){
        return language;
    }
}
