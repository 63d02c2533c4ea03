/*
 * Declares the public class HYSocketUtil, which has no fields or methods.
 */
package com.seltevo.cotf.icampus.HYNetManager;

public class HYSocketUtil {
}
