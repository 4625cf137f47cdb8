package com.lanrato.riversdk.core.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Explanations for developers of the BaseErrorCodes faults, filled in by the edition.
 */
public class ErrorMessages {
    public static final Map<Integer, String> MESSAGES = new HashMap<>();
}
