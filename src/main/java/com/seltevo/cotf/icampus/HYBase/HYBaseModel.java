/*
 * Empty base class with no fields or methods.
 */
package com.seltevo.cotf.icampus.HYBase;

public class HYBaseModel {

}
