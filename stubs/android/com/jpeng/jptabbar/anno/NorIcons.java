// Stand-in for the JPTabBar library (com.jpeng:JPTabBar), which no registry here serves.
package com.jpeng.jptabbar.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the host Activity's int[] of drawable/mipmap ids shown on the tabs that are not selected.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NorIcons {
}
