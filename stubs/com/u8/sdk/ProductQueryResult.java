// Stand-in for the U8 framework: one product of a product query result.
package com.u8.sdk;

public class ProductQueryResult {
}
