package com.lanrato.riversdk.core.model;

/**
 * Base of the SDK's model and key classes.
 */
public class BaseModel {
}
