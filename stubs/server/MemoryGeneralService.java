// Stand-in for the central management server's IGeneralService (in-memory store): not the real server.
package server;

import com.talravo.commons.entity.BaseEntity;
import com.talravo.server.service.remote.IGeneralService;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Records kept per class, keyed by elementId; finds match named properties by their string form. */
public class MemoryGeneralService implements IGeneralService {
	private final Map<Class<?>, Map<Long, Object>> store = new HashMap<>();
	private long lastId;

	public synchronized <T> T saveOrUpdate(T o) {
		BaseEntity e = (BaseEntity) o;
		if (e.getElementId() == null)
			e.setElementId(++lastId);
		else
			lastId = Math.max(lastId, e.getElementId());
		store.computeIfAbsent(o.getClass(), k -> new LinkedHashMap<>()).put(e.getElementId(), o);
		return o;
	}

	public void save(Object o) {
		saveOrUpdate(o);
	}

	public synchronized void batchUpdate(List<?> list) {
		for (Object o : list)
			saveOrUpdate(o);
	}

	public synchronized void delete(Object o) {
		Map<Long, Object> m = store.get(o.getClass());
		if (m != null)
			m.remove(((BaseEntity) o).getElementId());
	}

	public <T> T findById(Class<T> c, Long id) {
		return first(find(c, "elementId", id));
	}

	public <T> T findByName(Class<T> c, String name) {
		return first(find(c, "name", name));
	}

	public <T> T findByProperty(Class<T> c, String p, Object v) {
		return first(find(c, p, v));
	}

	public <T> T findByProperty(Class<T> c, String p1, Object v1, String p2, Object v2) {
		return first(find(c, p1, v1, p2, v2));
	}

	public <T> List<T> findByProperties(Class<T> c, String[] names, Object[] values) {
		Object[] kv = new Object[names.length * 2];
		for (int i = 0; i < names.length; i++) {
			kv[2 * i] = names[i];
			kv[2 * i + 1] = values[i];
		}
		return find(c, kv);
	}

	public <T> T findByNameAndParentId(Class<T> c, String name, String parent, Object parentId) {
		return first(find(c, "name", name, parent, parentId));
	}

	public <T> List<T> findByParentId(Class<T> c, String parent, Object parentId) {
		return find(c, parent, parentId);
	}

	public <T> List<T> findByParentId(Class<T> c, String p1, Object v1, String p2, Object v2) {
		return find(c, p1, v1, p2, v2);
	}

	private static <T> T first(List<T> l) {
		return l.isEmpty() ? null : l.get(0);
	}

	/** kv: property name, value, property name, value, ... */
	private synchronized <T> List<T> find(Class<T> c, Object... kv) {
		List<T> r = new ArrayList<>();
		for (Object o : store.getOrDefault(c, Map.of()).values()) {
			boolean ok = true;
			for (int i = 0; ok && i < kv.length; i += 2)
				ok = Objects.equals(text(property(o, (String) kv[i])), text(kv[i + 1]));
			if (ok)
				r.add(c.cast(o));
		}
		return r;
	}

	private static String text(Object v) {
		return v == null ? null : String.valueOf(v);
	}

	/** Value of a field (declared or inherited) or of a getter with that name; null if neither exists. */
	private static Object property(Object o, String name) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(o);
					}
			for (Method m : o.getClass().getMethods())
				if (m.getParameterCount() == 0
						&& (m.getName().equalsIgnoreCase("get" + name) || m.getName().equalsIgnoreCase("is" + name)))
					return m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}
}
