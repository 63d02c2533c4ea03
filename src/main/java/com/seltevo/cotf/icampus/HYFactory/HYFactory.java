/*
 * Supplies a static factory whose only method returns a new Runnable with an empty run body, so
 * running it does nothing.
 */
package com.seltevo.cotf.icampus.HYFactory;

/**
 * 生成对象工厂
 *
 */
public class HYFactory {



    public static  Runnable createRunable(){
        return new Runnable() {
            @Override
            public void run() {

            }
        };
    }

}
