// Stand-in for the obfuscated library annotation lib.annotations.meta.ParamAnnotation.
package lib.annotations.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ParamAnnotation {
}
