/*
 * Callback with the two outcomes of an age check: the user meets the required age, or is below it.
 */
package com.lanrato.riversdk.global.consent;

public interface AgeVerificationCallback {

    void satifyRequiredAge();

    void underRequiredAge();
}
