/*
 * Callback interface that receives a button click as an int action code.
 */
package com.seltevo.cotf.icampus.HYBase;

public interface HYBaseInterface {

    void btnClickListener(int action);

}
