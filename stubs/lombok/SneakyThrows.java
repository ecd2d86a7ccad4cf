// Stand-in for Lombok's @SneakyThrows annotation (Lombok is not on the build's classpath). It only
// marks methods; the methods that carry it in this project throw no checked exceptions.
package lombok;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.SOURCE)
public @interface SneakyThrows {
    Class<? extends Throwable>[] value() default Throwable.class;
}
