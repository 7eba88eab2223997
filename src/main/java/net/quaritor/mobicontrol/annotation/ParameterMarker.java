package net.quaritor.mobicontrol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * This annotation can be used as marker for any parameter in function signature.
 */
@Target({ElementType.PARAMETER})
public @interface ParameterMarker {
}
