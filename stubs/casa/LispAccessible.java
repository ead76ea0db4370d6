/* Stand-in for the agent platform's LispAccessible: marks a method as a typed command, found by
 * its name (case-insensitive) once Agent.createCasaLispOperators has seen its class. */
package casa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LispAccessible {
  String name();

  String help() default "";

  Argument[] arguments() default {};

  @Retention(RetentionPolicy.RUNTIME)
  @interface Argument {
    String name();

    String help() default "";
  }
}
