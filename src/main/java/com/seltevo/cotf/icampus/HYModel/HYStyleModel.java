/*
 * Colour strings for the normal and selected states, one pair for the background and one for the
 * font.
 */
package com.seltevo.cotf.icampus.HYModel;

import com.seltevo.cotf.icampus.HYBase.HYBaseModel;

/**
 * Style
 */
@SuppressWarnings("ALL")
public class HYStyleModel extends HYBaseModel {

    public String backgroundColorNormal;
    public String backgroundColorSelect;
    public String fontColorNormal;
    public String fontColorSelect;
}
