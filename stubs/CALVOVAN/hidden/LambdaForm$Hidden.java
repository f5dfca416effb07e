package CALVOVAN.hidden;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the JVM's own java.lang.invoke.LambdaForm$Hidden, which neither JDK 17 nor Android
 * lets code outside java.lang.invoke name. Like the original, it only marks a method as a hidden
 * frame for Hidden0.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaForm$Hidden {
}
