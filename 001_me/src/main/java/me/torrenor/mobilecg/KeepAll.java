package me.torrenor.mobilecg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose members must all keep their names (they are found by reflection: ORMLite
 * columns, fastjson fields), for a shrinker's keep rules.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface KeepAll {
}
