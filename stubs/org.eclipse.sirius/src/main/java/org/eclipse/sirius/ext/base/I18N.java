/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ext.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.emf.common.util.ResourceLocator;

public final class I18N {
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface TranslatableMessage {
		String[] value() default {};
	}

	private I18N() {
	}

	/** Fills every static String field marked TranslatableMessage with locator.getString(fieldName); a missing key gives the key text. */
	public static void initializeMessages(Class<?> messagesClass, ResourceLocator locator) {
		for (Field field : messagesClass.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == String.class
					&& field.isAnnotationPresent(TranslatableMessage.class)) {
				String key = field.getName();
				String text;
				try {
					text = locator == null ? null : locator.getString(key);
				} catch (RuntimeException e) {
					text = null;
				}
				try {
					field.setAccessible(true);
					field.set(null, text != null ? text : key);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
