/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.common.tools.api.util;

import java.lang.reflect.Method;

import org.eclipse.sirius.ext.base.Option;

public final class ReflectionHelper {
	private ReflectionHelper() {
	}

	/** Calls declaringClass.methodName(parameterTypes) on target; any failure gives none. */
	public static Option<Object> invokeMethodWithoutException(Object target, Class<?> declaringClass, String methodName,
			Class<?>[] parameterTypes, Object[] parameters, boolean forceAccessibility) {
		try {
			Method method = declaringClass.getDeclaredMethod(methodName, parameterTypes);
			if (forceAccessibility) {
				method.setAccessible(true);
			}
			return Option.of(method.invoke(target, parameters));
		} catch (ReflectiveOperationException | RuntimeException e) {
			return Option.newNone();
		}
	}
}
