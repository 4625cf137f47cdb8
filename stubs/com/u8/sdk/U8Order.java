// Stand-in for the U8 framework: an order of a single-payment result.
package com.u8.sdk;

public class U8Order {
}
