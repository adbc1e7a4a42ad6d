/*
 * Declares a runtime-visible alias name for a field.
 */
package de.fenralia.interfaces.shared.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

/**
 * RUNTIME retention lets reflection read the alias while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface ApiAlias {
  String value()
}
