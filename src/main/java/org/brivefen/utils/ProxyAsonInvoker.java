package org.brivefen.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ProxyAsonInvoker implements InvocationHandler {
    /**
     * The constant JSON_REF_PREFIX.
     */
    static final String JSON_REF_PREFIX = Env.getEnv("ason.ref.prefix", "$.");

    /**
     * The constant THRESHOLD_STACK_SIZE.
     */
    static final int THRESHOLD_STACK_SIZE = Integer.parseInt(Env.getEnv("ason.cyclic.stack", "100"));

    /**
     *
     * The ThreadLocal used for finding cyclic loops.
     */
    static final ThreadLocal<List<String>> tl = Utils.newThreadLocal();

    /**
     *
     * The Object instance underlying this proxy.
     */
    final Object obj;

    /**
     *
     * Instance of the Root json object.
     */
    final JsonRef root;

    /**
     *
     * Constructor for ProxyAsonInvoker.
     *
     * @param obj a {@link java.lang.Object} object.
     * @param root a {@link org.brivefen.utils.JsonRef} object.
     */
    ProxyAsonInvoker(Object obj, JsonRef root) {
        super();
        this.obj = obj;
        this.root = root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if ("get".equals(methodName) || "getValue".equals(methodName)) {
            return resolve(method.invoke(obj, args));
        } else if ("entrySet".equals(methodName)) {
            // Entry sets, iterators and entries are proxied with the same root so references
            // inside them resolve too.
            return Proxy.newProxyInstance(Ason.CLASS_LOADER, Ason.INTERFACES_SETS,
                    new ProxyAsonInvoker(method.invoke(obj, args), this.root));
        } else if ("iterator".equals(methodName)) {
            return Proxy.newProxyInstance(Ason.CLASS_LOADER, Ason.INTERFACES_ITERATORS,
                    new ProxyAsonInvoker(method.invoke(obj, args), this.root));
        } else if ("next".equals(methodName)) {
            Object o = method.invoke(obj, args);
            if (o instanceof Map.Entry) {
                return Proxy.newProxyInstance(Ason.CLASS_LOADER, Ason.INTERFACES_MAP_ENTRIES,
                        new ProxyAsonInvoker(o, this.root));
            } else {
                return resolve(o);
            }
        } else if ("toArray".equals(methodName)) {
            // Elements come back as get gives them.
            Object[] arr = (Object[]) method.invoke(obj, args);
            for (int i = 0; i < arr.length; i++) {
                arr[i] = resolve(arr[i]);
            }
            return arr;
        } else {
            return method.invoke(obj, args);
        }
    }

    /**
     * Resolves a value as get gives it.
     *
     * @param o the value held
     * @return the value handed to the caller
     */
    Object resolve(Object o) throws InvalidJsonPathException {
        // String values carrying the reference prefix are resolved against the root instead of
        // being returned as they are.
        if (o instanceof String && ((String) o).startsWith(JSON_REF_PREFIX)) {
            String jPath = (String) o;
            // Lookup always uses the "$." form, so a custom prefix is rewritten first.
            if (JSON_REF_PREFIX.equals("$.")) {
                addToTl(jPath);
                return Ason.getJsonInternal(this.root.get(), jPath, jPath);
            } else {
                // Has de-ref using JSON_REF_PREFIX
                jPath = Utils.replaceAll(jPath, JSON_REF_PREFIX, "$.");
                addToTl(jPath);
                return Ason.getJsonInternal(this.root.get(), jPath, jPath);
            }
        } else if (o instanceof AsonConstant) {
            // During JSON output the constant itself is kept; otherwise its plain value is
            // returned.
            return Ason.isToJson() ? o : ((AsonConstant) o).value();
        } else {
            return o;
        }
    }

    /**
     * Add to tl.
     *
     * @param jPath the j path
     */
    void addToTl(String jPath) {
        List<String> lst = tl.get();
        if (lst == null) {
            lst = Utils.newLinkedList();
            tl.set(lst);
        }
        // Only unfinished lookups stay recorded: Ason.getJsonInternal takes each path off when its
        // lookup ends, and a detected cycle clears them all.
        lst.add(jPath);
        int c = lst.size();
        if (c > THRESHOLD_STACK_SIZE) {
            Set<String> s = Utils.newSet(lst);
            int sz = s.size();
            // Past the threshold, fewer distinct paths than half the recorded count is taken as a
            // cycle. With 100, the 101st entry throws if fewer than 50 paths are distinct.
            if (sz < (c / 2)) {
                String s1 = "CyclicReference Detected between " + lst.toArray()[c - 1] + " -> "
                        + lst.toArray()[c - 2];
                // Cleared before throwing so later lookups on this thread start from an empty
                // record.
                lst.clear();
                throw new IllegalArgumentException(s1);
            }
        }
    }
}
