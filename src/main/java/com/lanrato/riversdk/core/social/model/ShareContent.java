/*
 * Mutable fields that SocialApi joins into share text; imageUrl is a file path.
 */
package com.lanrato.riversdk.core.social.model;

public class ShareContent {
    public String title;
    public String description;
    public String imageUrl;
    public String link;
}
