package CALVOVAN.hidden;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for java.lang.invoke.LambdaForm$Hidden, which neither JDK 17 nor Android has, so that
 * Hidden0 compiles. It only marks the method: no JVM reads this one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaForm$Hidden {
}
