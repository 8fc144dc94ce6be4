/*
 * Helpers that let code call an object through an interface loaded by another class loader.
 * wrapHandler puts a target object in a handler that forwards each call, createProxy builds a
 * proxy for an interface around that handler, and unwrapHandler gets the target back.
 * containsFeature checks a feature name against a collection.
 */
package app.reflect;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public abstract class ProxyUtils {

	// On debug builds a feature is also considered present under its ":dev" name
	public static boolean containsFeature(Collection features, String featureName) {
        return features.contains(featureName) || isDebugBuild() && features.contains(featureName + ":dev");
    }

	public static Object createProxy(Class targetInterface, final InvocationHandler invocationHandler) {
		// A null handler gives null; targetInterface must be an interface, or newProxyInstance
		// throws IllegalArgumentException.
		return invocationHandler == null ? null
				: targetInterface.cast(Proxy.newProxyInstance(ProxyUtils.class.getClassLoader(), new Class[] { targetInterface }, invocationHandler));
	}

	public static Method resolveMethod(Method originalMethod, ClassLoader targetClassLoader) throws ClassNotFoundException, NoSuchMethodException {
		// Loads the declaring class by name in the target loader and initialises it; a missing
		// class throws ClassNotFoundException.
		Class<?> cls = Class.forName(originalMethod.getDeclaringClass().getName(), true, targetClassLoader);
		Class[] parameterTypes = originalMethod.getParameterTypes();
		// getDeclaredMethod finds only methods declared on that class itself, and the parameter
		// Class objects must match exactly.
		return cls.getDeclaredMethod(originalMethod.getName(), parameterTypes);
	}

	public static Object unwrapHandler(InvocationHandler invocationHandler) {
		// Throws ClassCastException for any handler not made by wrapHandler.
		return invocationHandler == null ? null : ((DelegateInvocationHandler) invocationHandler).getTarget();
	}

	public static InvocationHandler wrapHandler(Object targetObject) {
		return targetObject == null ? null : new DelegateInvocationHandler(targetObject);
	}

	private static boolean isDebugBuild() {
		return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
	}

	private static class DelegateInvocationHandler implements InvocationHandler {
		private final Object target;

		public DelegateInvocationHandler(Object target) {
			this.target = target;
		}

		public Object getTarget() {
			return this.target;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The called method is looked up again in the target's own class loader
			final ClassLoader classLoader = target.getClass().getClassLoader();
			try {
				Method methodInClassLoader = ProxyUtils.resolveMethod(method, classLoader);
				return methodInClassLoader.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Rethrows the target's own exception, so proxy callers do not see the reflection
				// wrapper.
				throw e.getTargetException();
			} catch (ReflectiveOperationException e) {
				// A failed lookup or access becomes an unchecked exception naming the method.
				throw new RuntimeException("Reflection failed for method " + method, e);
			}
		}
	}
}
