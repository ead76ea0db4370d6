/* Stand-in for the agent platform's CasaPersistent: marks a field that the platform would store
 * between runs. The stand-in keeps no store. */
package casa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CasaPersistent {
}
