// Stand-in for the central management server's calls to the agent's RMI services: not the real server.
package server;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.springframework.remoting.rmi.RmiInvocationHandler;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * call SERVICE METHOD ARG...: invokes METHOD of the agent's service SERVICE (or of the server's own store when
 * SERVICE is generalService) and prints the result. Arguments: "null", numbers, booleans, enum constants,
 * a,b,c for an array, k=v,k=v for a Map, a model class's simple name for a Class; for a record, its elementId
 * in the server's store or k=v,k=v setting the fields of a new one.
 */
class Call {
	private static final String[] MODEL = { "config", "power", "system", "type", "vm", "vm.prf" };
	private static String serverUrl;

	static int run(Properties conf, String[] a) {
		if (a.length < 2) {
			System.err.println("usage: call SERVICE METHOD ARG...");
			return 2;
		}
		serverUrl = "rmi://" + conf.getProperty("system.vm.manager.host").trim() + ":"
				+ conf.getProperty("system.vm.manager.port").trim() + "/remoteGeneralService";
		String url = a[0].equals("generalService") ? serverUrl
				: "rmi://" + conf.getProperty("agent.host").trim() + ":" + conf.getProperty("agent.port").trim() + "/" + a[0];
		try {
			RmiInvocationHandler h = lookup(url);
			Class<?> api = Class.forName(h.getTargetInterfaceName());
			List<Method> named = new ArrayList<>();
			for (Method m : api.getMethods())
				if (m.getName().equals(a[1]))
					named.add(m);
			if (named.isEmpty())
				throw new IllegalArgumentException("no method " + a[1] + " in " + a[0] + " (" + api.getSimpleName() + ")");
			List<Method> fit = new ArrayList<>();
			List<Integer> counts = new ArrayList<>();
			for (Method m : named) {
				counts.add(m.getParameterCount());
				if (m.getParameterCount() == a.length - 2)
					fit.add(m);
			}
			if (fit.isEmpty())
				throw new IllegalArgumentException(a[0] + "." + a[1] + " takes " + counts + " arguments, not " + (a.length - 2));
			// overloads of one length (collectHost(String)/collectHost(Long)): try the one with fewer String parameters first
			fit.sort(Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes()).filter(String.class::equals).count()));
			Object[] args = null;
			Method m = null;
			for (int i = 0; args == null; i++) {
				m = fit.get(i);
				try {
					args = new Object[a.length - 2];
					for (int j = 0; j < args.length; j++)
						args[j] = convert(a[j + 2], m.getParameterTypes()[j]);
				} catch (IllegalArgumentException e) {
					args = null;
					if (i == fit.size() - 1)
						throw e;
				}
			}
			Object r = h.invoke(new RemoteInvocation(m.getName(), m.getParameterTypes(), args));
			if (r instanceof Collection)
				for (Object o : (Collection<?>) r)
					System.out.println(show(o));
			else if (m.getReturnType() != void.class)
				System.out.println(show(r));
			return 0;
		} catch (InvocationTargetException e) {
			System.err.println(a[0] + "." + a[1] + " failed: " + oneLine(e.getCause()));
		} catch (Exception e) {
			System.err.println(oneLine(e));
		}
		return 1;
	}

	private static RmiInvocationHandler lookup(String url) throws Exception {
		try {
			return (RmiInvocationHandler) Naming.lookup(url);
		} catch (NotBoundException e) {
			throw new IllegalArgumentException("no service " + e.getMessage() + " at " + url);
		}
	}

	private static String oneLine(Throwable e) {
		String s = e instanceof IllegalArgumentException ? e.getMessage() : e.toString();
		return s.replaceAll("\\s+", " ");
	}

	static Object convert(String s, Class<?> t) throws Exception {
		if (s.equals("null") && !t.isPrimitive())
			return null;
		if (t == String.class || t == Object.class)
			return s;
		if (t == Class.class)
			return modelClass(s);
		if (t.isEnum())
			return valueOf(t, s);
		if (Map.class.isAssignableFrom(t))
			return pairs(s);
		if (t.isArray()) {
			String[] items = s.split(",");
			Object r = Array.newInstance(t.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++)
				Array.set(r, i, convert(items[i], t.getComponentType()));
			return r;
		}
		Class<?> w = MethodType.methodType(t).wrap().returnType();
		if (w.getPackageName().equals("java.lang"))
			return valueOf(w, s);
		if (s.matches("\\d+")) {
			Object r = lookup(serverUrl).invoke(new RemoteInvocation("findById", new Class<?>[] { Class.class, Long.class },
					new Object[] { t, Long.valueOf(s) }));
			if (r == null)
				throw new IllegalArgumentException("no " + t.getSimpleName() + " with elementId " + s + " in the server");
			return r;
		}
		Object r = t.getConstructor().newInstance();
		for (Map.Entry<String, String> kv : pairs(s).entrySet()) {
			Field f = field(t, kv.getKey());
			f.set(r, convert(kv.getValue(), f.getType()));
		}
		return r;
	}

	private static Object valueOf(Class<?> t, String s) throws Exception {
		try {
			return t.getMethod("valueOf", String.class).invoke(null, s);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("cannot read " + s + " as " + t.getSimpleName());
		}
	}

	private static Map<String, String> pairs(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : s.split(",")) {
			int i = kv.indexOf('=');
			if (i < 0)
				throw new IllegalArgumentException("not k=v: " + kv);
			m.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
		}
		return m;
	}

	private static Class<?> modelClass(String name) {
		for (String p : MODEL)
			try {
				return Class.forName("com.talravo.model." + p + "." + name);
			} catch (ClassNotFoundException e) {
			}
		throw new IllegalArgumentException("no class " + name + " in com.talravo.model");
	}

	private static Field field(Class<?> t, String name) {
		for (Class<?> c = t; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new IllegalArgumentException("no field " + name + " in " + t.getSimpleName());
	}

	/** A record as its class's simple name and non-null fields name=value; anything else as its string form. */
	static String show(Object o) throws IllegalAccessException {
		if (o == null || o.getClass().getName().startsWith("java.") || o.getClass().isEnum())
			return String.valueOf(o);
		List<Class<?>> types = new ArrayList<>();
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
			types.add(c);
		Collections.reverse(types);
		StringBuilder b = new StringBuilder(o.getClass().getSimpleName());
		for (Class<?> c : types)
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					if (f.get(o) != null)
						b.append(' ').append(f.getName()).append('=').append(f.get(o));
				}
		return b.toString();
	}
}
