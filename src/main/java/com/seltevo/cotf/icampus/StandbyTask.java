/*
 * Empty class with no fields or methods; it defines no behavior.
 */
package com.seltevo.cotf.icampus;

public class StandbyTask  {
}
