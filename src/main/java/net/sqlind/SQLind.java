package net.sqlind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wiring of a bean setter to the results of a query.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SQLind {

	/**
	 * @return the result column of the setter, its property name by default
	 */
	String column() default "";

	/**
	 * @return the class of a linked bean (one per rupture, or one per record for a List setter)
	 */
	Class<?> link() default void.class;

}
