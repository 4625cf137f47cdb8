package com.lanrato.riversdk.core.constant;

/**
 * Base of each edition's constants.
 */
public class BaseConstants {
}
