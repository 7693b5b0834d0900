/*
 * Static helpers used across the program: collection and map factories, deep cloning, copying
 * beans to and from maps by reflection, text and number parsing, file I/O, encryption, executor
 * hand-off and lock adapters. The collection factories load optional classes by name through lazy
 * getters and cache their constructors in volatile fields. When a class, constructor or instance
 * is unavailable they fall back to JDK collections. Deep cloning returns an empty container at
 * once and pushes one task per element onto a shared deque, which the public entry point drains
 * until empty, so nested collections are filled without deep recursion. Getter and setter lookups
 * are cached per class in two static maps built on first use, and the cipher pair and server
 * executors are also set up lazily on first call.
 */
package org.brivefen.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.brivefen.utils.lock.NoLock;

public final class Utils {

	/**
	 * Separator of the default file system, read once when the class loads.
	 */
	public static final String FILESYS_SEPARATOR = FileSystems.getDefault().getSeparator();
	
	/**
	 * Same layout that Date.toString writes, so a Date turned into text parses back with
	 * DATE_PARSER or with the fallback format in setValue. Day and month names follow the default
	 * locale.
	 */
	private static final String EEE_MMM_D_HH_MM_SS_Z_YYYY = "EEE MMM d HH:mm:ss z yyyy";
	
	/**
	 * Optional classes are referenced only by name and loaded reflectively, so this class still
	 * loads when they are absent from the class path.
	 */
	private static final String ORG_BRIVEFEN_LOG_LIGHTNINGLOGGER = "org.brivefen.log.LightningLogger";
	private static final String ORG_BRIVEFEN_NIOSERVER_SERVER = "org.brivefen.nioserver.Server";

	/**
	 * Only the doubly linked stack is made read-only through an instance method with this name
	 * taking a boolean. The other classes use static unmodifiable methods that the class getters
	 * find.
	 */
	private static final String SET_MUTABLE_METHOD_NAME = "setMutable";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_STACK = "org.brivefen.datastructure.DoublyLinkedStack";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_SET = "org.brivefen.datastructure.DoublyLinkedSet";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_BTREE = "org.brivefen.datastructure.Btree";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_ARRAY_LIST = "org.brivefen.datastructure.ArrayList";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_LIST = "org.brivefen.datastructure.DoublyLinkedList";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_AMAP = "org.brivefen.datastructure.Amap";
	private static final String ORG_BRIVEFEN_DATASTRUCTURE_PMAP = "org.brivefen.datastructure.Pmap";

	/**
	 * Static unmodifiable methods, cached by the class getters as a side effect of loading their
	 * classes. astackSetMutableMethod is filled by unmodifiableCollection instead. volatile makes
	 * a handle stored by one thread visible to the others without a lock.
	 */
	static volatile Method pmapSetMutableMethod = null; 
	static volatile Method amapSetMutableMethod = null;
	static volatile Method alistSetMutableMethod = null;
	static volatile Method dlistSetMutableMethod = null;
	static volatile Method asetSetMutableMethod = null;
	static volatile Method astackSetMutableMethod = null;

	/**
	 * A zero-length array has nothing to change, so one instance serves every no-arg constructor,
	 * getter and clone call.
	 */
	private static final Object[] EMPTY_ARGS = new Object[0];
	
	/**
	 * Constructor handles, each looked up by its factory on first use and reused afterwards. Two
	 * threads may both do the lookup; each stores an equivalent handle, so the later write loses
	 * nothing.
	 */
	private static volatile Constructor<?> emptyPmapCons = null;
	private static volatile Constructor<?> objPmapCons = null;
	private static volatile Constructor<?> emptyAmapCons = null;
	private static volatile Constructor<?> bolAmapCons = null;
	private static volatile Constructor<?> objAmapCons = null;
	private static volatile Constructor<?> lckAmapCons = null;
	private static volatile Constructor<?> emptyArrListCons = null;
	private static volatile Constructor<?> objArrListCons = null;
	private static volatile Constructor<?> intArrListCons = null;
	private static volatile Constructor<?> emptyLnkListCons = null;
	private static volatile Constructor<?> lckLnkListCons = null;
	private static volatile Constructor<?> lckBolLnkListCons = null;
	private static volatile Constructor<?> bolBtreeCons;
	private static volatile Constructor<?> emptyLnkSetCons = null;
	private static volatile Constructor<?> bolLnkSetCons = null;
	private static volatile Constructor<?> objLnkSetCons = null;

	/**
	 * For each optional class there is the loaded Class and a three-state flag. A null flag means
	 * no attempt yet, true a successful load and false a failed one. Once the flag is set, the
	 * getter stops retrying and returns whatever the Class field holds.
	 */
	private static volatile Class<?> loadedPmapClass  = null;
	private static volatile Class<?> loadedAmapClass  = null;
	private static volatile Class<?> loadedLnkListClass  = null;
	private static volatile Class<?> loadedArrListClass  = null;
	private static volatile Class<?> loadedBtreeClass = null;
	private static volatile Class<?> loadedSetClass  = null;
	private static volatile Class<?> loadedStackClass  = null;
	private static volatile Class<?> loadedLoggerClass  = null;
	private static volatile Boolean loadedPmapClassFlg = null;
	private static volatile Boolean loadedAmapClassFlg = null;
	private static volatile Boolean loadedLnkListClassFlg = null;
	private static volatile Boolean loadedArrListClassFlg = null;
	private static volatile Boolean loadedBtreeClassFlg = null;
	private static volatile Boolean loadedSetClassFlg = null;
	private static volatile Boolean loadedStackClassFlg = null;
	private static volatile Boolean loadedLoggerClassFlg = null;
	
	/**
	 * Loads the logger class on the first call only; closeLLogger uses it to find the close
	 * method.
	 */
	private static Class<?> getLLoggerClass(){
		if(null == loadedLoggerClassFlg && loadedLoggerClass == null) {
			try {
				loadedLoggerClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_LOG_LIGHTNINGLOGGER);
				loadedLoggerClassFlg = true;
			} catch (ClassNotFoundException e) {
				loadedLoggerClassFlg = false;
				return null;
			}
		}
		return loadedLoggerClass;
	}
	
	/**
	 * Besides loading the class, looks up its static unmodifiableMap(Map) into
	 * pmapSetMutableMethod, which innerUnmodifiableMap reads. If either step fails, the flag
	 * becomes false and this call returns null.
	 */
	private static Class<?> getPmapClass(){
		if(null == loadedPmapClassFlg && loadedPmapClass == null) {
			try {
				loadedPmapClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_PMAP);
				if(null != loadedPmapClass) {
					pmapSetMutableMethod = loadedPmapClass.getMethod("unmodifiableMap", Map.class);
				}
				loadedPmapClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedPmapClassFlg = false;
				return null;
			}
		}
		return loadedPmapClass;
	}

	/**
	 * Same pattern as getPmapClass, filling amapSetMutableMethod. The map factories build their
	 * instances from the Class returned here.
	 */
	private static Class<?> getAmapClass(){
		if(null == loadedAmapClassFlg && loadedAmapClass == null) {
			try {
				loadedAmapClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_AMAP);
				if(null != loadedAmapClass) {
					amapSetMutableMethod = loadedAmapClass.getMethod("unmodifiableMap", Map.class);
				}
				loadedAmapClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedAmapClassFlg = false;
				return null;
			}
		}
		return loadedAmapClass;
	}

	/**
	 * Fills dlistSetMutableMethod from the static unmodifiableList(List). The queue, deque and
	 * linked list factories all build from this class.
	 */
	private static Class<?> getLnkListClass(){
		if(null == loadedLnkListClassFlg && loadedLnkListClass == null) {
			try {
				loadedLnkListClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_LIST);
				if(null != loadedLnkListClass) {
					dlistSetMutableMethod = loadedLnkListClass.getMethod("unmodifiableList", List.class);
				}
				loadedLnkListClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedLnkListClassFlg = false;
				return null;
			}
		}
		return loadedLnkListClass;
	}
	
	/**
	 * Only loads the class; newBtree looks up its constructor.
	 */
	private static Class<?> getBTreeClass(){
		if(null == loadedBtreeClassFlg && loadedBtreeClass == null) {
			try {
				loadedBtreeClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_BTREE);
				loadedBtreeClassFlg = true;
			} catch (ClassNotFoundException e) {
				loadedBtreeClassFlg = false;
				return null;
			}
		}
		return loadedBtreeClass;
	}
	
	/**
	 * Fills alistSetMutableMethod from the static unmodifiableList(List). Both unmodifiableList
	 * and unmodifiableCollection use it for the array list class.
	 */
	private static Class<?> getArrListClass(){
		if(null == loadedArrListClassFlg && loadedArrListClass == null) {
			try {
				loadedArrListClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_ARRAY_LIST);
				if(null != loadedArrListClass) { 
					alistSetMutableMethod = loadedArrListClass.getMethod("unmodifiableList", List.class);
				}
				loadedArrListClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedArrListClassFlg = false;
				return null;
			}
		}
		return loadedArrListClass;
	}
	
	/**
	 * Fills asetSetMutableMethod from the static unmodifiableSet(Set); initUnmodifiableMM calls
	 * this to prepare the handle.
	 */
	private static Class<?> getSetClass() throws SecurityException{
		if(null == loadedSetClassFlg && loadedSetClass == null) {
			try {
				loadedSetClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_SET);
				if(null != loadedSetClass) { 
					asetSetMutableMethod = loadedSetClass.getMethod("unmodifiableSet", Set.class);
				}
				loadedSetClassFlg = true;
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				loadedSetClassFlg = false;
				return null;
			}
		}
		return loadedSetClass;
	}

	/**
	 * Only loads the class; the stack's setMutable handle is looked up separately in
	 * unmodifiableCollection.
	 */
	private static Class<?> getStackClass(){
		if(null == loadedStackClassFlg && loadedStackClass == null) {
			try {
				loadedStackClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_STACK);
				loadedStackClassFlg = true;
			} catch (ClassNotFoundException e) {
				loadedStackClassFlg = false;
				return null;
			}
		}
		return loadedStackClass;
	}

	/**
	 * True when the VM name contains "dalvik" in any letter case. The default text used when the
	 * property is unset never matches, so an unknown VM counts as non-Android. The flag picks the
	 * default lock type below.
	 */
	public final static boolean isAndroid = (Env.getEnv("java.vm.name", "myjvm").toLowerCase(Locale.getDefault())).contains("dalvik");

	/**
	 * The default lock type is "jv" on Android and "lf" elsewhere, unless brivefen.lock is set.
	 */
	private static final LockTypes lockType = LockTypes.get(Env.getEnv("brivefen.lock", isAndroid ? "jv":"lf"));
	
	/**
	 * Reads the data model property, then the architecture name, then assumes 64. Any value
	 * containing "64" counts, so "amd64" or "64" give true while "x86" or "32" give false.
	 */
	public final static boolean is64bit = (Env.getEnv("sun.arch.data.model", Env.getEnv("os.arch", "64")).contains("64"));

	/**
	 * One shared default for useAmap and useAcoll: setting this property to false turns both off
	 * unless either is set on its own.
	 */
	public static final String useAds = (Env.getEnv("brivefen.datastructure", "true"));
	
	/**
	 * Gates the concurrent and linked map factories, newMap(Map) and newThreadLocal. newMap(),
	 * newMap(boolean) and newMemoryMap ignore it and always try the loaded class.
	 */
	public static final boolean useAmap = Boolean.parseBoolean(Env.getEnv("brivefen.amap", useAds));
	
	/**
	 * Gates every list, queue, deque, set and tree factory; when false, they return JDK
	 * collections directly.
	 */
	public static final boolean useAcoll = Boolean.parseBoolean(Env.getEnv("brivefen.coll", useAds));

	static boolean NULLASZERO = Boolean.parseBoolean(Env.getEnv("brivefen.nullaszero", "false"));

	/**
	 * Parsed by PosixFilePermissions.fromString when append and archive create directories or
	 * files: owner read, write and execute, group and others read only. On a file system without
	 * POSIX attributes, creating with this attribute throws UnsupportedOperationException.
	 */
	public final static String DEFAULT_FILE_PERMISSIONS = Env.getEnv("brivefen.file.permission", "rwxr--r--");
	
	/**
	 * Key generator algorithm, cipher transformation and key size in bits, all read once when the
	 * class loads and used by initCipher.
	 */
	private static final String algo = Env.getEnv("brivefen.keygenerator", "AES");
	private static final String cipheralgo = Env.getEnv("brivefen.keygenerator.cipher", "AES/CBC/PKCS5Padding");
    private static final int bits = Integer.parseInt(Env.getEnv("brivefen.keygenerator.bits","128"));
    /**
     * Created together by initCipher. dcipher doubles as the ready marker that encrypt and decrypt
     * test without holding a lock.
     */
    private static volatile Cipher ecipher;
    private static volatile Cipher dcipher;

	/**
	 * These must be initialised after lockType, which getLock reads. Moved above lockType, getLock
	 * would meet a null lockType during class initialisation and throw NullPointerException.
	 */
	private static final ALock globalLock = getLock();

	/**
	 * Lock handed to newDeque and newLinkedList, so the deques deepclone makes for its task stacks
	 * are built with it.
	 */
	private static final ALock globalNoLock = new NoLock();

	private static final ALock globalRentrantLock = getRentrantLock();

	/**
	 * Temporary two-thread scheduler used until the server supplies its own executors. Both ssexe
	 * and sexe start out pointing at it, and shutdownTempExe stops it once neither does.
	 */
	private static final ScheduledExecutorService tssexe = Executors.newScheduledThreadPool(2, new NioThreadFactory("Util-"));
	private static ScheduledExecutorService ssexe = tssexe;

	private static ExecutorService sexe = ssexe;
	
	/**
	 * Each is set to true as soon as its getter or setter has run once, before the reflective
	 * lookup. A failing lookup is therefore never retried, and the current executor keeps being
	 * returned.
	 */
	private static volatile boolean sExeNotAvailable = false, ssExeNotAvailable = false;

	/**
	 * Writes the thread name, then the trace from stackTraceToString with every cause, to standard
	 * error.
	 */
	final static Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			System.err.println("Error on Thread :: "+t.getName());
			System.err.println(Utils.stackTraceToString(e));
		}
	};
	

	/**
	 * Class loader given to Proxy.newProxyInstance. Every interface passed to proxy must be
	 * visible from it, or the proxy call throws IllegalArgumentException.
	 */
	final static ClassLoader CLASS_LOADER = Utils.class.getClassLoader();

	/**
	 * Ready-made single-interface arrays for the proxy methods, so callers need not build one per
	 * call.
	 */
	final static Class<?>[] INTERFACES_MAPS = new Class<?>[] {Map.class};
	final static Class<?>[] INTERFACES_LISTS = new Class<?>[] {List.class};
	final static Class<?>[] INTERFACES_SETS = new Class<?>[] {Set.class};
	final static Class<?>[] INTERFACES_DQUEUE = new Class<?>[] {Deque.class};
	final static Class<?>[] INTERFACES_QUEUE = new Class<?>[] {Queue.class};
	final static Class<?>[] INTERFACES_NSETS = new Class<?>[] {NavigableSet.class};
	final static Class<?>[] INTERFACES_SSETS = new Class<?>[] {SortedSet.class};
	final static Class<?>[] INTERFACES_COLLS = new Class<?>[] {Collection.class};
	final static Class<?>[] INTERFACES_MAP_ENTRIES = new Class<?>[] {Map.Entry.class};
	final static Class<?>[] INTERFACES_ITERATORS = new Class<?>[] {Iterator.class};
	
	/**
	 * For each class, maps every instance field to its matching getter; getReflection builds it
	 * lazily. The setter map below works the same way for setReflectionValues. Each inner map is
	 * wrapped unmodifiable before it is stored.
	 */
	volatile static Map<Class<?>, Map<Field, Method>> allGetterMethodFieldMaps = null;

	volatile static Map<Class<?>, Map<Field, Method>> allSetterMethodFieldMaps = null;
	

	/**
	 * Returns the text form. A null obj throws NullPointerException here, as it does in the byte,
	 * char and boolean parsers.
	 */
	final static ObjectParser STR_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			return obj.toString();
		}
	};

	/**
	 * Parses decimal text into a Byte: "12" gives 12, while "300" is out of range and throws
	 * NumberFormatException.
	 */
	final static ObjectParser BYTE_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			return Byte.parseByte(obj.toString());
		}
	};

	/**
	 * Takes the first character only, so "yes" gives 'y' and empty text throws
	 * StringIndexOutOfBoundsException.
	 */
	final static ObjectParser CHAR_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			return obj.toString().charAt(0);
		}
	};

	/**
	 * Only "true", in any letter case, gives true; every other text, such as "1" or "yes", gives
	 * false.
	 */
	final static ObjectParser BOL_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			return Boolean.parseBoolean(obj.toString());
		}
	};

	/**
	 * Null stays null and a Date passes through unchanged. Other input is parsed as text with the
	 * fallback pattern. If parsing fails, the trace is printed and the original object is
	 * returned, so the caller may get a String back. A new formatter is built per call, so
	 * concurrent parses share none.
	 */
	public final static ObjectParser DATE_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			if(obj == null) return null;
			if(Date.class.isAssignableFrom(obj.getClass())) return obj;
			try {
				return new SimpleDateFormat(EEE_MMM_D_HH_MM_SS_Z_YYYY).parse(obj.toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return obj;
		}
	};

	/**
	 * Casts to AsonConstant and unwraps it through value(); any other type throws
	 * ClassCastException.
	 */
	final static ObjectParser JCONS_PARSER = new ObjectParser() {
		@Override
		public Object parse(Object obj) {
			return ((AsonConstant) obj).value();
		}
	};
	
	/**
	 * Returns an unmodifiable deep clone of the Map. Map keys are also fully cloned.
	 * @param map The Map to be cloned 
	 * @return The unmodifiable cloned Map
	 */
	public static final <K, V> Map<K, V> deepunmodifiableMap(Map<K, V> map){
		// Cloning before wrapping means later changes to the input map never show through the
		// returned view; null is returned as is.
		if(map == null) return map;
		return (Map<K, V>) UnmodifiableProxy.get(deepcloneMap(map));
	}
	

	/**
	 * Performs deep cloning of the Map. Note while cloning Map keys are also fully cloned.
	 * @param map The Map to be cloned 
	 * @return The Cloned Map
	 */
	public static final <K, V> Map<K, V> deepcloneMap(Map<K, V> map){
		if(map == null) return map;
		// The clone is complete only once this loop has emptied the deque. The inner overload
		// returns an empty map and leaves one task per entry, and nested containers push more
		// tasks while the loop runs.
		Deque<Runnable> stack = newDeque();
		Map<K, V> c = deepcloneMap(map, stack);
		while(!stack.isEmpty()) {
			stack.pop().run();
		}
		return c;
	}

	static final <K, V> Map<K, V> deepcloneMap(Map<K, V> map, Deque<Runnable> stack){
		if(map == null) return map;
		// The copy comes from newMap, so it is an instance of the loaded map class when that class
		// is available and a HashMap otherwise, whatever the type of the input.
		Map<K, V> c = newMap();
		// pushed in reverse so the entries are inserted in their original order
		Set<?> entrySet = map.entrySet();
		// The entries are copied into an indexed list so they can be pushed from last to first.
		// For entries a, b, c the pushes go c, b, a; the deque pops a first, so the puts run a, b,
		// c.
		List<Object> l = newArrList(entrySet.size());
		for (Object o : entrySet) {
			l.add(o);
		}
        for (int i = l.size()-1; i >= 0 ; i--) {
        	Map.Entry<?, ?> e = (Map.Entry<?, ?>) l.get(i);
			stack.push(new Runnable() {
				@Override
				public void run() {
					// A key is cloned whole first, so its hash is final when it goes in. A nested
					// value comes back empty and pushes its own tasks on top. It is therefore filled
					// before the remaining siblings of this map.
					c.put((K)deepclone(e.getKey()), (V)deepclone(e.getValue(), stack));
				}
				});
		}
		return c;
	}

	public static final <K, V> Map<K, V> unmodifiableMap(Map<K, V> map){
		// Non-empty instances of the two named map classes are made read-only in place by
		// innerUnmodifiableMap and come back as the same object. Every other map, and any empty
		// map, gets a Collections.unmodifiableMap view; null returns null.
		if(!NullCheck.isNullOrEmpty(map)) {
			if(map.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_AMAP) ||
					map.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_PMAP)
					) {
				return innerUnmodifiableMap(map);
			}else {
				return Collections.unmodifiableMap(map);
			}
		}else {
			if(map == null) return null;
			return Collections.unmodifiableMap(map);
		}
	}
	
	static final <K, V> Map<K, V> innerUnmodifiableMap(Map<K, V> map) {
	    try {
	    	// Loads the classes if needed, so the two method handles are filled before they are
	    	// tested.
	    	initInnerUnmodifiableMap();
	    	if(map.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_AMAP) && amapSetMutableMethod != null) {
	    		// The static method receives the map and its result is discarded; the caller gets
	    		// back the very instance it passed.
	    		amapSetMutableMethod.invoke(null, map);
	    		return map;
	    	}else if(map.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_PMAP) && pmapSetMutableMethod != null) {
	    		pmapSetMutableMethod.invoke(null, map);
	    		return map;
	    	}else {
				return Collections.unmodifiableMap(map);
	        }
		} catch (Exception e) {
			return Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Calls the getters only for their side effect of filling the method handles; the Class they
	 * return is ignored.
	 */
	static void initInnerUnmodifiableMap() throws NoSuchMethodException {
		if(amapSetMutableMethod == null) {
			getAmapClass();
		}
		
		if(pmapSetMutableMethod == null) {
			getPmapClass();
		}
	}
	
	/**
	 * Returns an unmodifiable deep clone of the collection.
	 * 
	 * @param col The Collection to be cloned
	 * @return The unmodifiable cloned Collection
	 */
	public static final <T> Collection<T> deepunmodifiableCollection(Collection<T> col){
		if(col == null) return null;
		// Cloning before wrapping means the result shares no element containers with the input;
		// null returns null.
		return (Collection) UnmodifiableProxy.get(deepcloneCollection(col));
	}
	
	/**
	 * Performs deep cloning of the collection. 
	 * 
	 * @param col The Collection to be cloned
	 * @return The Cloned Collection with all parts(shallow/deep) cloned
	 */
	public static final <T> Collection<T> deepcloneCollection(Collection<T> col){
		// A null or empty input is returned itself rather than as a copy. The clone is always a
		// list from newArrList, so a Queue or other collection type comes back as a list holding
		// the cloned elements in iteration order.
		if(NullCheck.isNullOrEmpty(col)) return col;
		Deque<Runnable> stack = newDeque();
		Collection<T> c = deepcloneCollection(col, stack);
		while(!stack.isEmpty()) {
			stack.pop().run();
		}
		return c;
	}
	
	static final <T> Collection<T> deepcloneCollection(Collection<T> col, Deque<Runnable> stack){
		if(NullCheck.isNullOrEmpty(col)) return col;
		int len = col.size();
		Collection<T> c = newArrList(len);
		// toArray takes a snapshot of the elements, so each task reads a fixed slot even if the
		// source changes before the tasks run. Pushing from the last index puts element 0 on top.
		Object[] array = col.toArray();
        for (int i = len-1; i >= 0 ; i--) {
        	int ii = i;
			stack.push(new Runnable() {
				@Override
				public void run() {
					c.add((T) deepclone(array[ii], stack));
				}
				});
		}
		return c;
	}

	public static final <T> Collection<T> unmodifiableCollection(Collection<T> col){
		// The four named classes are recognised by exact class name, so subclasses get the JDK
		// wrapper. Array list, linked list and set use static methods whose results are not used;
		// the stack uses an instance setMutable(false). Any failure gives
		// Collections.unmodifiableCollection.
		if(!NullCheck.isNullOrEmpty(col)) {
			if(col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_ARRAY_LIST)) {
				try {
					if(alistSetMutableMethod == null){ 
						getArrListClass();
					}
					if(alistSetMutableMethod != null) {
						alistSetMutableMethod.invoke(null, col);
						return col;
					}else {
						return Collections.unmodifiableCollection(col);
					}
				} catch (Exception e) {
					return Collections.unmodifiableCollection(col);
				}
			}else if(col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_LIST)) {
				try {
					if(dlistSetMutableMethod == null){ 
						getLnkListClass();
					}
					if(dlistSetMutableMethod != null) {
						dlistSetMutableMethod.invoke(null, col);
						return col;
					}else {
						return Collections.unmodifiableCollection(col);
					}
				} catch (Exception e) {
					return Collections.unmodifiableCollection(col);
				}
			}else if(col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_SET)) {
				try {
					initUnmodifiableMM();
					if(asetSetMutableMethod != null) {
						asetSetMutableMethod.invoke(null, col);
						return col;
					}else {
						return Collections.unmodifiableCollection(col);
					}
				} catch (Exception e) {
					return Collections.unmodifiableCollection(col);
				}
			}else if(col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_STACK)) {
				try {
					// The stack handle is looked up here rather than in getStackClass. A missing
					// method throws NoSuchMethodException, which the catch below turns into the
					// JDK wrapper.
					if(astackSetMutableMethod == null){
						Class<?> stackClass = getStackClass();
						if(stackClass != null) {
							astackSetMutableMethod = stackClass.getMethod(SET_MUTABLE_METHOD_NAME, boolean.class);
						}
					}
					if(astackSetMutableMethod != null) {
						// Called on the stack itself with false, unlike the static calls used for
						// the other classes.
						astackSetMutableMethod.invoke(col, false);
						return col;
					}else {
						return Collections.unmodifiableCollection(col);
					}
				} catch (Exception e) {
					return Collections.unmodifiableCollection(col);
				}
			}else {
				return Collections.unmodifiableCollection(col);
			}
		}else {
			if(col == null ) return null;
			return Collections.unmodifiableCollection(col);
		}
	}
	
	/**
	 * Returns an unmodifiable deep clone of the list. 
	 * 
	 * @param col The List to be cloned
	 * @return The unmodifiable cloned List
	 */
	public static final <T> Collection<T> deepunmodifiableList(List<T> col){
		// Returns the unmodifiable clone typed as a Collection; null returns null.
		if(col == null) return col; 
		return (Collection) UnmodifiableProxy.get(deepcloneList(col));
	}
	
	/**
	 * Performs the deep cloning of the list. 
	 * 
	 * @param col The List to be cloned
	 * @return The Cloned List with all parts(shallow/deep) cloned
	 */
	public static final <T> List<T> deepcloneList(List<T> col){
		// Unlike deepcloneCollection, an empty list is copied into a new empty list instead of
		// being returned itself.
		if(col == null) {
			return col;
		}
		Deque<Runnable> stack = newDeque();
		List<T> c = deepcloneList(col, stack);
		while(!stack.isEmpty()) {
			stack.pop().run();
		}
		return c;
	}
	
	static final <T> List<T> deepcloneList(List<T> col, Deque<Runnable> stack){
		if(col == null) {
			return col;
		}
		int len = col.size();
		// The copy comes from newArrList with the source size as initial capacity, so a LinkedList
		// input comes back as whatever list type newArrList builds.
		List<T> c = newArrList(len);
		Object[] array = col.toArray();
        for (int i = len-1; i >= 0 ; i--) {
        	int ii = i;
			stack.push(new Runnable() {
				@Override
				public void run() {
					c.add((T)deepclone(array[ii], stack));
				}
				});
		}
		return c;
	}

	public static final <T> T deepclone(T t){
		// Entry point for any object. When the value is returned as is, or copied by clone,
		// serialization or reflection, no tasks are pushed and the loop does nothing; for
		// containers the loop fills every level.
		Deque<Runnable> stack = newDeque();
		T ct = deepclone(t, false, false, stack);
		while(!stack.isEmpty()) {
			stack.pop().run();
		}
		return ct;
	}
	
	private static final <T> T deepclone(T t, Deque<Runnable> stack){
		return deepclone(t, false, false, stack);
	}

	private static final <T> T deepclone(T t, boolean cf, boolean sf, Deque<Runnable> stack){
		if(t == null) return null;
		// Checks run from most to least specific: List, then Set, then any other Collection, since
		// a List is also a Collection. A container implementing both List and Set goes down the
		// list path.
		if(List.class.isAssignableFrom(t.getClass())) {
			return (T) deepcloneList((List) t, stack);
		}else if(Set.class.isAssignableFrom(t.getClass())) {
			return (T) deepcloneSet((Set) t, stack);
		}else if(Collection.class.isAssignableFrom(t.getClass())) {
			return (T) deepcloneCollection((Collection) t, stack);
		}else if(Map.class.isAssignableFrom(t.getClass())) {
			return (T) deepcloneMap((Map) t, stack);
		}else if(CharSequence.class.isAssignableFrom(t.getClass())
				|| Number.class.isAssignableFrom(t.getClass())
				|| Boolean.class.isAssignableFrom(t.getClass())
				|| Character.class.isAssignableFrom(t.getClass())){
			return t;
		}else {
			// cf and sf record which strategies already failed, so each fallback moves one step:
			// clone, then serialization, then reflection. getDeclaredMethod finds only a clone
			// declared on the object's own class. An inherited clone throws NoSuchMethodException
			// and a protected one throws IllegalAccessException on invoke; both lead to the retry
			// below with cf set.
			if(!cf && Cloneable.class.isAssignableFrom(t.getClass())) {
				try {
					Method cloneMethod = t.getClass().getDeclaredMethod("clone");
					return (T) cloneMethod.invoke(t, EMPTY_ARGS);
				} catch (Exception e) {
					return deepclone(t, true, false, stack);
				}
			}else if(!sf && Serializable.class.isAssignableFrom(t.getClass())){
				return cloneBySerialization(t, stack);
			} else { // reflection based clone
				// Copies through getters into a map and back through the setters of a new
				// instance, with clearVal set. Fields lacking a matching getter and setter are not
				// carried over, and the values are handed to setValue without further cloning. Any
				// failure returns the original object itself.
				try {
					return (T) setReflectionValues(t.getClass(), getReflectionValues(t), true);
				} catch (Exception e) {
					return t;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	static final <T> T cloneBySerialization(T t, Deque<Runnable> stack) {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				ObjectOutputStream oos = new ObjectOutputStream(baos);){
			oos.writeObject(t);
			try (ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					ObjectInputStream ois = new ObjectInputStream(bais); ){
				return (T) ois.readObject();
			}
		}  catch (Exception e) {
			return deepclone(t, true, true, stack);
		}
	}

	public static final <T> List<T> unmodifiableList(List<T> col){
		// Same in-place handling as unmodifiableCollection for the array and linked list classes,
		// but every fallback is a List view.
		if(!NullCheck.isNullOrEmpty(col)) {
			if(col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_ARRAY_LIST)) {
				try {
					if(alistSetMutableMethod == null){ 
						getArrListClass();
					}
					if(alistSetMutableMethod != null) {
						alistSetMutableMethod.invoke(null, col);
						return col;
					}else {
						return Collections.unmodifiableList(col);
					}
				} catch (Exception e) {
					return Collections.unmodifiableList(col);
				}
			}else if(col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_LIST)) {
				try {
					if(dlistSetMutableMethod == null){ 
						getLnkListClass();
					}
					if(dlistSetMutableMethod != null) {
						dlistSetMutableMethod.invoke(null, col);
						return col;
					}else {
						return Collections.unmodifiableList(col);
					}
				} catch (Exception e) {
					return Collections.unmodifiableList(col);
				}
			}else {
				return Collections.unmodifiableList(col);
			}
		}else {
			if(col == null ) return null;
			return Collections.unmodifiableList(col);
		}
	}
	
	/**
	 * Returns an unmodifiable deep clone of the set. 
	 * 
	 * @param col The Set to be cloned
	 * @return The unmodifiable cloned Set
	 */
	public static final <T> Set<T> deepunmodifiableSet(Set<T> col){
		if(col == null) return col;
		// Cloning before wrapping keeps later changes to the input out of the view; null returns
		// null.
		return (Set<T>) UnmodifiableProxy.get(deepcloneSet(col));
	}
	
	/**
	 * Performs the deep cloning of the set. 
	 * 
	 * @param col The Set to be cloned
	 * @return The Cloned Set with all parts(shallow/deep) cloned
	 */
	public static final <T> Set<T> deepcloneSet(Set<T> col){
		if(col == null) return col;
		Deque<Runnable> stack = newDeque();
		Set<T> c = deepcloneSet(col, stack);
		while(!stack.isEmpty()) {
			stack.pop().run();
		}
		return c;
	}
	
	static final <T> Set<T> deepcloneSet(Set<T> col, Deque<Runnable> stack){
		if(col == null) return col;
		int len = col.size();
		// The copy comes from newSet whatever the type of the input, so a TreeSet comes back as
		// the loaded set class or a HashSet.
		Set<T> c = newSet();
		Object[] array = col.toArray();
        for (int i = len-1; i >= 0 ; i--) {
        	int ii = i;
			stack.push(new Runnable() {
				@Override
				public void run() {
					// An element is cloned whole first, so its hash is final when it goes in.
					c.add((T) deepclone(array[ii]));
				}
				});
		}
		return c;
	}

	public static final <T> Set<T> unmodifiableSet(Set<T> col){
		// Only a non-empty instance of the named set class is made read-only in place. Everything
		// else gets a Collections.unmodifiableSet view, and null returns null.
		if(!NullCheck.isNullOrEmpty(col)) {
			if(col.getClass().getName().equals(ORG_BRIVEFEN_DATASTRUCTURE_DOUBLY_LINKED_SET)) {
				return innerUnModifiableSet(col);
			}else {
				return Collections.unmodifiableSet(col);
			}
		}else {
			if(col == null) return null;
			return Collections.unmodifiableSet(col);
		}
	}

	@SuppressWarnings("unchecked")
	static final <T> Set<T> innerUnModifiableSet(Set<T> col) {
		try {
			initUnmodifiableMM();
			if(asetSetMutableMethod != null) {
				// The static call's result is ignored and the same set is returned.
				asetSetMutableMethod.invoke(null, col);
				return col;
			}else {
				return Collections.unmodifiableSet(col);
			}
		} catch (Exception e) {
			return Collections.unmodifiableSet(col);
		}
	}

	/**
	 * Fills asetSetMutableMethod through getSetClass when it is still missing.
	 */
	static void initUnmodifiableMM() throws NoSuchMethodException {
		if(asetSetMutableMethod == null){ 
			getSetClass();
		}
	}
	
	public static String replaceAll(String txt, String key, String value) {
		// Besides skipping needless work, this stops an empty key from looping forever, because
		// it matches again at every index.
		if(key.equals(value) || NullCheck.isNullOrEmpty(key)) return txt;
		// After each replacement the search resumes just past the inserted value, so text inside
		// the value is never replaced again. For txt "aXbX", key "X" and value "YY": X at 1 gives
		// "aYYbX", the search restarts at 3, X at 4 gives "aYYbYY", and the search from 6 finds
		// nothing.
		for (int index = txt.indexOf(key); index >= 0; 
				index = txt.indexOf(key, index+value.length())) {
			txt = txt.substring(0, index)+value+txt.substring(index+key.length(), txt.length());
		}
		return txt;
	}
	
	public static String camelCase(String txt) {
		// Splits on single spaces, upper-cases the first letter of each word and lower-cases the
		// rest. A space follows each word until the result reaches the input length. For "hello
		// world" (11 chars), "Hello " is 6 long and "World" brings it to 11, so no trailing space
		// is added. A double space yields an empty word that adds just a space, keeping the
		// lengths in step.
		if(NullCheck.isNullOrEmpty(txt)) return txt;
		StringBuilder ret = new StringBuilder(txt.length());
		for (String word : split(txt, " ")) {
			if(!word.isEmpty()) {
				ret.append(word.substring(0, 1).toUpperCase());
				ret.append(word.substring(1).toLowerCase());
			}
			if(!(ret.length() == txt.length())) {
				ret.append(" ");
			}
		}
		return ret.toString();
	}
	
	public static String[] split(String txt, String pattern) {
		// Splits on a literal substring, not a regular expression. Null or empty text returns null
		// rather than an empty array. A trailing separator leaves a trailing empty string:
		// split("a,b,", ",") gives "a", "b" and "".
		if(NullCheck.isNullOrEmpty(txt)) return null;
		int index = txt.indexOf(pattern);
		Collection<String> arr = new ArrayList<String>();
		while(index >= 0) {
			arr.add(txt.substring(0, index));
			txt = txt.substring(index+pattern.length(), txt.length());
			index = txt.indexOf(pattern);
		}
		arr.add(txt);
		// Copies into an array of exact size, in insertion order.
		String[] retArr = new String[arr.size()];
		int i = 0;
		for (String s : arr) {
			retArr[i++] = s;
		}
		return retArr;
	}
	
	/**
	 * Builds a string representation of the map, nested collections and maps included.
	 * @param map the map to render
	 * @return string representation of the object
	 */
	public static <K, V> String toString(Map<K, V> map) {
		// Nested collections and maps are rendered recursively through these helpers; other values
		// and all keys use their own toString. Entries are joined by a comma with no space, so a
		// map holding a=[1,2] and b=x renders as {a=[1,2],b=x}.
		if(map == null) return "null";
		Set<Map.Entry<K, V>> ents = map.entrySet();
		StringBuilder buf = new StringBuilder("{");
		for ( Map.Entry<K, V> e : ents ) {
			V value = e.getValue();
		    // Before the first entry the buffer holds only the opening brace, so a comma goes in
		    // front of every later entry.
		    if(buf.length() > 1) buf.append(",");
		    if(value != null && Collection.class.isAssignableFrom(value.getClass())) {
		    	buf.append(e.getKey()).append("=").append(toString((Collection<?>)value));
		    }else if(value != null && Map.class.isAssignableFrom(value.getClass())) {
		    	buf.append(e.getKey()).append("=").append(toString((Map<?, ?>)value));
			}else {
				buf.append(e.getKey()).append("=").append(value);
			}
		}
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Builds a string representation of the collection, nested collections and maps included.
	 * @param collection the collection to render
	 * @return string representation of the collection
	 */
	public static String toString(Collection<?> collection) {
		// Same as the map form without keys: a list holding [1,2] and a map k=v renders as
		// [[1,2],{k=v}].
		if(collection == null) return "null";
		StringBuilder buf = new StringBuilder("[");
		for ( Object value : collection ) {
		    if(buf.length() > 1) buf.append(",");
		    if(value != null && Collection.class.isAssignableFrom(value.getClass())) {
		    	buf.append(toString((Collection<?>)value));
		    }else if(value != null && Map.class.isAssignableFrom(value.getClass())) {
		    	buf.append(toString((Map<?, ?>)value));
			}else {
		    	buf.append(value);
			}
		}
		buf.append("]");
		return buf.toString();
	}
	
	public static String loadFile(final String file) {
		if(NullCheck.isNullOrEmpty(file)) return null;
		// Uses the thread's context class loader when one is set and the system class loader
		// otherwise.
		ClassLoader threadCL = Thread.currentThread().getContextClassLoader();
		if(threadCL != null) {
			return loadFile(file, threadCL);
		}else {
			return loadFile(file, ClassLoader.getSystemClassLoader());
		}
	}

	public static String loadFile(final String file, final ClassLoader classLoader) {
		ReadableByteChannel in = null;
	    // The name is first looked up as a property. If it is set, its value is read as a
	    // file-system path; otherwise the name is a class-path resource. A missing resource, a
	    // failed open or a read error all end with null.
	    String instr = Env.getEnv(file, null);
		if(instr == null){
			final InputStream resourceAsStream = classLoader.getResourceAsStream(file);
			if(resourceAsStream != null) {
				in = AccessController.doPrivileged(new PrivilegedAction<ReadableByteChannel>() {
		    	    @Override
		    	    public ReadableByteChannel run() {
		    	    	return Channels.newChannel(resourceAsStream);
		    	    }
				});
			}
		}else{
			try {
			    in = Channels.newChannel(
			    		Files.newInputStream( Paths.get(instr),StandardOpenOption.READ)
			    		);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(null != in) {
		    try (final ReadableByteChannel channel = in;){
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				ByteBuffer dst = ByteBuffer.allocate(1024);
				int r=0;
				while((r=in.read(dst)) > -1) {
				     // The bytes of each round are kept and decoded once at the end, using the
				     // platform default charset, so a character split across rounds stays whole.
				     buf.write(dst.array(), 0, r);
				     dst.clear();
				}
				return buf.toString();
			} catch (Exception e) {
				System.err.println(e.toString());
			}
		}
	    return null;
	}

	public static MappedByteBuffer readBB(Path file) throws IOException {
		// Maps the whole file read-only; the mapping stays valid after the channel closes on
		// return. The cast works on the default file system, whose byte channels are FileChannels.
		// A missing file returns null rather than throwing.
		if(file == null) return null;
		if(Files.exists(file)) {
			try(SeekableByteChannel raf = Files.newByteChannel(file, StandardOpenOption.READ) ){
				return ((FileChannel) raf).map(FileChannel.MapMode.READ_ONLY, 0, raf.size());
			}
		}
		return null;
	}

	/**
	 * Reads the whole file into memory; a missing file returns null.
	 */
	public static byte[] read(Path file) throws IOException {
	    if(file == null) return null;
		if(Files.exists(file)) {
			return Files.readAllBytes(file);
		}
		return null;
	}

	public static byte[] read(Path file, int offset, int len) throws IOException{
	    if(file == null) return null;
		if(Files.exists(file)) {
			// Offset and length are checked before any read. For a 100-byte file, offset 90 with
			// len 10 ends exactly at 100 and is read, while len 11 would end at 101 and throws
			// IllegalArgumentException.
			if(offset < 0 || len <= 0) {
				throw new IllegalArgumentException("Invalid Range specified offset "+offset+" len "+len+" reading a file "+file);
			}
			int to = offset + len;
			long size = Files.size(file);
			if(size < to){
				throw new IllegalArgumentException("Invalid Range specified offset "+offset+" len "+len+" reading a file "+file);
			}
			byte[] data = new byte[len];
			try(SeekableByteChannel sbc = Files.newByteChannel(file, EnumSet.of(StandardOpenOption.READ))){
				sbc.position(offset);
				// The channel is positioned at offset, and then one read fills the array from its
				// first byte.
				sbc.read(ByteBuffer.wrap(data));
			}
			return data;
		}
		return null;
	}

	/**
	 * Never replaces an existing file.
	 */
	public static void write(Path file, byte[] data) throws IOException {
		write(file, data, false);
	}

	public static void write(Path file, byte[] data, boolean overwrite) throws IOException {
	    if(file == null) return;
		// With overwrite, the old file is deleted first, because the write below opens with
		// CREATE_NEW, which fails on an existing file. Without overwrite, an existing file is left
		// alone and nothing is written.
		if(overwrite && Files.exists(file)) {
			Files.deleteIfExists(file);
		}else if(!overwrite && Files.exists(file)) {
			return;
		}
		try(WritableByteChannel wbc = Channels.newChannel(
				Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)
				);){
			ByteBuffer wrap = ByteBuffer.wrap(data);
			// A channel write may take only part of the buffer, so writing repeats until nothing
			// remains.
			while(wrap.hasRemaining()) {
				wbc.write(wrap);
			}
		}
	}
	
	/**
	 * Adapts a ByteBuffer as a write target. Each write copies all of src into buf and returns the
	 * bytes copied; a src larger than the space left throws BufferOverflowException. close only
	 * changes what isOpen reports.
	 */
	public final static WritableByteChannel wrap(final ByteBuffer buf) {
		return new WritableByteChannel() {
			boolean isopen = true;
			@Override
			public boolean isOpen() {
				return isopen;
			}
			
			@Override
			public void close() throws IOException {
				isopen = false;
			}
			
			@Override
			public int write(ByteBuffer src) throws IOException {
				int position = buf.position();
				buf.put(src);
				return buf.position() - position;
			}
		};
	}
	
	public final static InputStream wrap(final List<ByteData> datas) {
		// Chains the parts into one stream. They are copied into a queue, and each is opened
		// through wrap(ByteData) only when the previous one ends, so at most one part is open at a
		// time.
		final Queue<ByteData> in = newQueue(datas);
		return new InputStream() {
			InputStream ins = null;
			// Only the single-byte read is overridden, so array reads fall back to InputStream's
			// loop, which calls it once per byte.
			@Override
			public int read() throws IOException {
				if(ins == null) {
					if(in.isEmpty()) return -1;
					ins = wrap(in.poll());
				}
				int read = ins.read();
				// At the end of a part, the part is closed and the read retries from the next one.
				// -1 comes back only once the queue is empty and no part is open.
				if(read < 0) {
					ins.close();
					ins = null;
					return read();
				}
				return read;
			}
			
			// Closes the part being read; parts still in the queue were never opened.
			public void close() throws java.io.IOException {
				super.close();
				if(ins != null) {
					ins.close();
				}
			}
		};
	}

	
	public final static InputStream wrap(final ByteData data) {
		// Builds a stream over one part according to its type. For the array and file types,
		// reading starts at from, and a to of zero or less means up to the end of the source.
		switch(data.type) {
		case arr:
			return new InputStream() {
				// The cursor starts at from and indexes data directly. With a 10-byte array, from
				// 2 and to 5, reads return bytes 2, 3 and 4, then -1.
				int i=(int) data.from;
				@Override
				public int read() throws IOException {
					if(data.to <= 0) {
						if(i < data.data.length) {
							// Masking with 0xff maps a byte to 0..255, so a stored -1 is not
							// mistaken for end of stream.
							return data.data[i++] & 0xff;
						}
					}else {
						if(i < data.to) {
							return data.data[i++] & 0xff;
						}
					}
					return -1;
				}
				@Override
				public long skip(long n) throws IOException {
					// Skips at most what is left. Asking for more moves the cursor to the end and
					// reports only the bytes actually passed.
					int available = available();
					if(available > n) {
						i += n;
						return n;
					}
					i += available;
					return available;
				}
				@Override
				public int available() throws IOException {
					return (int) ((data.to <= 0 ? data.data.length : data.to) - i);
				}
				@Override
				public boolean markSupported() {
					return false;
				}
			};
		case file:
			try {
				// The file stream is moved to from before the wrapper is returned. i counts
				// absolute positions, so it can be compared with to.
				final InputStream fileInputStream = new FileInputStream(data.file.toFile());
				skipExactly(fileInputStream, data.from, false);
				return new InputStream() {
					int i = (int) data.from;
					
					@Override
					public int read() throws IOException {
						if(data.to <= 0) {
							return fileInputStream.read();
						}else {
							if(i < data.to) {
								i++;
								return fileInputStream.read();
							}
						}
						return -1;
					}

					public void close() throws java.io.IOException {
						super.close();
						fileInputStream.close();
					}

					@Override
					public long skip(long n) throws IOException {
						// Within the bound, both the counter and the file move by n. With no
						// bound, the file's own skip decides. Otherwise the stream jumps to to and
						// reports only the bytes that remained.
						int available = available();
						if(available > n) {
							i += n;
							skipExactly(fileInputStream, n, false);
							return n;
						}else if(data.to == 0) {
							i += n;
							return fileInputStream.skip(n);
						}else {
							i = (int) data.to;
							skipExactly(fileInputStream, available, false);
							return available;
						}
					}
					
					@Override
					public int available() throws IOException {
						if(data.to == 0) {
							return fileInputStream.available();
						}else {
							return (int) (data.to - i);
						}
					}
					
					@Override
					public boolean markSupported() {
						return false;
					}
				};
			} catch (IOException e) {
				// A failure to open or skip becomes an unchecked IllegalStateException carrying
				// the cause.
				throw new IllegalStateException(e);
			}
		case channel:
			return new InputStream() {
				// One byte is read per call through a one-element buffer, and -1 from the channel
				// marks end of stream. from and to are not applied to channels.
				final byte[] darr = new byte[1];
				@Override
				public int read() throws IOException {
					int read = data.rchannel.read(ByteBuffer.wrap(darr));
					if(read < 0) return -1;
					return darr[0] & 0xff;
				}

				public void close() throws java.io.IOException {
					super.close();
					data.rchannel.close();
				}
			};
		// Any other type gives null rather than a stream.
		default :return null;
		}
	}
	
	public static Arithmetics getPrecision(Class<?> type) {
		// Tries the Numeric table, then the Fraction table, each asked to return null when nothing
		// matches. It ends with Fraction.f when neither lists the type.
		Arithmetics nPrecision = getNPrecision(type, true);
		if(nPrecision == null) {nPrecision = getFPrecision(type, true);};
		if(nPrecision == null) nPrecision = Fraction.f;
		return nPrecision;
		}

	public static Number getNum(String value) {
		// The presence of a dot picks the fraction path: "1.5" goes to getFraction, while "12" is
		// parsed as an integer.
		return getNum(value, (value.indexOf('.') != -1), Numeric.s, Fraction.f);
	}
	
	public static Number getNum(String value, boolean dot) {
		return getNum(value, dot, Numeric.s, Fraction.f);
	}
	
	public static Number getNum(String value, boolean dot, Numeric nprecision, Fraction fprecision) {
		if(dot) return getFraction(value, fprecision);
		// Without a dot, text containing e or E, such as "1e3", is still a fraction. Otherwise the
		// special words are checked before integer parsing. For those words the result depends
		// only on whether fprecision is Fraction.f: that constant gives Float values, and any
		// other gives Double ones.
		if(value.indexOf('e') == -1 && value.indexOf('E') == -1) {
			if("Infinity".equalsIgnoreCase(value)) {
				if(fprecision == Fraction.f) {
					return Float.POSITIVE_INFINITY;
				}else {
					return Double.POSITIVE_INFINITY;
				}
			}else if("-Infinity".equalsIgnoreCase(value)) {
				if(fprecision == Fraction.f) {
					return Float.NEGATIVE_INFINITY;
				}else {
					return Double.NEGATIVE_INFINITY;
				}
			}else if("NaN".equalsIgnoreCase(value) || "-NaN".equalsIgnoreCase(value)) {
				if(fprecision == Fraction.f) {
					return Float.NaN;
				}else {
					return Double.NaN;
				}
			}else {
				// Any other text is parsed as a BigInteger and converted by nprecision, so "12"
				// and "-7" work while "12abc" throws NumberFormatException.
				return nprecision.value(new BigInteger(value));
			}
		}else {
			return getFraction(value, fprecision);
		}
	}

	public static Number getFraction(String value) {
		return getFraction(value, Fraction.f);
	}

	public static Number getFraction(String value, Fraction fprecision) {
		// Null or empty text gives the Integer 0, not a floating value.
		if(NullCheck.isNullOrEmpty(value)) return 0;
		// A trailing f or F forces a Float and a trailing d or D a Double, whatever fprecision
		// says, so "2.5f" gives Float 2.5. Other text is parsed exactly as a BigDecimal and
		// converted by fprecision, so "1e3" becomes BigDecimal 1E+3 before conversion.
		if(value.endsWith("f") || value.endsWith("F")) {
			return Float.valueOf(value.substring(0, value.length()-1));
		}else if(value.endsWith("d") || value.endsWith("D")) {
			return Double.valueOf(value.substring(0, value.length()-1));
		}else {
			return fprecision.value(new BigDecimal(value));
		}
	}

	public static Numeric getNPrecision(Class<?> type){
		return getNPrecision(type, false);
	}

	public static Numeric getNPrecision(Class<?> type, boolean retnull){
		// Returns the first constant, in declaration order, whose types contain the class. When
		// none does, retnull chooses between null and Numeric.s.
		for (Numeric n : Numeric.values()) {
			if(n.types.contains(type)) {
				return n;
			}
		}
		return retnull ? null : Numeric.s;
	}


	public static Fraction getFPrecision(Class<?> type) {
		return getFPrecision(type, false);
		}
	public static Fraction getFPrecision(Class<?> type, boolean retnull){
		// Same lookup over the Fraction constants, with Fraction.f as the default.
		for (Fraction n : Fraction.values()) {
			if(n.types.contains(type)) {
				return n;
			}
		}
		return retnull ? null : Fraction.f;
	}


	public static Arithmetics getPrecision(Object eval1, Object eval2){
		// Chooses the precision for combining two values. With one side null the other side
		// decides; with both null the result is Fraction.f.
		if(eval1 == null && eval2 != null) {
			return getPrecision(eval2.getClass());
		}else if(eval1 != null && eval2 == null){
			return getPrecision(eval1.getClass());
		}else if(eval1 != null && eval2 != null){
			Arithmetics one = getPrecision(eval1.getClass());
			Arithmetics two = getPrecision(eval2.getClass());
			// If either side is a fraction, an integer side is first converted by typeCast, and
			// then the higher precedence wins. In both branches a tie keeps the first operand's
			// precision.
			if(one.isFraction() || two.isFraction()){
				Arithmetics ret1 = one.isFraction()?one:((Numeric) one).typeCast(); 
				Arithmetics ret2 = two.isFraction()?two:((Numeric) two).typeCast(); 
				return ret1.getPrecedence() < ret2.getPrecedence() ? ret2 : ret1;
			} else {
				return one.getPrecedence() < two.getPrecedence() ? two : one;
			}
		}else{
			return Fraction.f;
		}
	}
	
	public static void append(String file, byte[] data) throws IOException {
		// A null name is ignored; otherwise the text is turned into a Path.
		if(file == null) return;
		append(Paths.get(file), data);
	}

	public static void append(Path file, byte[] data) throws IOException {
		if(file == null) return;
		// Missing parent directories are created first, with DEFAULT_FILE_PERMISSIONS.
		Path parent = file.getParent();
		if(parent != null) {
			if(Files.notExists(parent)) {
				Files.createDirectories(parent, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS)));
			}
		}
		// An existing file is appended to and a new one is created; the choice is made by a check
		// just before the write.
		Files.write(file, 
				data,
				Files.exists(file)?StandardOpenOption.APPEND:StandardOpenOption.CREATE 
				);
	}

	public static String stackTraceToString(Throwable throwable) {
		// Renders the class name and message, one tab-indented line per frame, then the cause
		// chain, each cause after a line separator. For an IOException with message "boom" caused
		// by an EOFException, the text starts with "java.io.IOException: boom" and later holds
		// "java.io.EOFException: null".
		StringBuffer sb = new StringBuffer(500);
		StackTraceElement st[] = throwable.getStackTrace();
		sb.append(throwable.getClass().getName()+": " + throwable.getMessage() + "\n");
		for (int i = 0; i < st.length; i++) {
			sb.append("\t at " + st[i].toString() + "\n");
		}
		if (throwable.getCause() == null) {
			return sb.toString();
		} else {
			return sb.toString() + System.lineSeparator() + stackTraceToString(throwable.getCause());
		}
	}

	/**
	 * A fresh random key is generated on the first call and never stored, so text encrypted in one
	 * JVM run cannot be decrypted in another. Both ciphers share one key, which is what lets decrypt
	 * reverse encrypt.
	 */
	private static synchronized void initCipher() {
		// Both ciphers are made once, by the first caller, so they always share one key.
		if(dcipher != null) return;
		try {
	        KeyGenerator keyGenerator = KeyGenerator.getInstance(algo);
	        // bits is the key size; a size the algorithm does not accept makes init throw.
	        keyGenerator.init(bits);
	        SecretKey secretKey = keyGenerator.generateKey();
	        // The default names CBC mode; a bare name such as AES leaves the mode to the provider,
	        // which picks ECB. Decryption takes the parameters, such as the IV, of encryption.
	        ecipher = Cipher.getInstance(cipheralgo);
	        ecipher.init(Cipher.ENCRYPT_MODE, secretKey);
	        // dcipher is set last and only once ready, since callers test it without the lock.
	        Cipher cipher = Cipher.getInstance(cipheralgo);
	        cipher.init(Cipher.DECRYPT_MODE, secretKey, ecipher.getParameters());
	        dcipher = cipher;
        } catch (Exception e) {
        	// Any failure, such as an unknown algorithm name, surfaces unchecked. dcipher is still
        	// null then, so the next encrypt or decrypt tries again.
        	throw new RuntimeException(e);
        }
	}
	
	public static String encrypt(String plainText) throws Exception {
    	// Initialises on first use; the synchronized initCipher returns at once if another thread
    	// has already finished.
    	if(dcipher == null) initCipher();
    	byte[] encrypted;
    	// A Cipher keeps state between calls, so calls on the shared instance are serialised, and
    	// doFinal resets it to its initialised state for the next call. The result is the
    	// ciphertext in Base64: with the default transformation, 5 bytes of text pad to one
    	// 16-byte block, which encodes as 24 characters.
    	synchronized (ecipher) {
    		encrypted = ecipher.doFinal(plainText.getBytes("UTF8"));
		}
        return new String (Base64.getEncoder().encode(encrypted), StandardCharsets.UTF_8);
      }
	
	public static String decrypt(String encryptedText) throws Exception {
		// Reverses encrypt: Base64 text back to bytes, then decryption. Malformed Base64 throws
		// IllegalArgumentException. Ciphertext made with a different key usually fails the padding
		// check with BadPaddingException.
		if(dcipher == null) initCipher();
		byte[] decrypted;
		synchronized (dcipher) {
			decrypted = dcipher.doFinal(Base64.getDecoder().decode(encryptedText.getBytes("UTF8")));
		}
        return new String (decrypted, StandardCharsets.UTF_8);
	}
	
	public static ExecutorService getServerExe() {
		// Only the first call looks for the server's executor, because the flag is set before the
		// attempt. On success, sexe switches to the server's executor and the temporary pool may
		// be stopped. On failure, sexe keeps the temporary pool.
		if(!sExeNotAvailable) {
			sExeNotAvailable = true;
			try {
				final Class<?> loadClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_NIOSERVER_SERVER);
				if(loadClass != null) {
					Method method = loadClass.getMethod("getExecutorService");
					if(method != null) {
						sexe = (ExecutorService) method.invoke(null);
					}
				}
				shutdownTempExe();
			} catch (Exception e) {
				sExeNotAvailable = true;
			} 
		}
		return sexe;
	}

	static void shutdownTempExe() {
		// Stops the temporary pool only when neither sexe nor ssexe still points at it. After
		// getServerExe switches sexe alone, ssexe still holds the pool, which keeps running until
		// ssexe moves as well. shutdownNow interrupts running tasks.
		if(tssexe != ssexe && tssexe != sexe) {
			tssexe.shutdownNow();
		}
	}

	public static void setServerExe(ExecutorService sexe) {
		// Accepts the executor only when the direct caller is the server class. Any other caller
		// gets a RuntimeException and nothing changes.
		boolean equals = checkCallerClassName();
		if(equals) {
			Utils.sexe = sexe;
			// Marks the lookup as done, so a later getServerExe returns this executor instead of
			// searching.
			sExeNotAvailable = true;
			shutdownTempExe();
		}else {
			throw new RuntimeException("UnAuthorized method invoke!");
		}
	}

	/*
	 * Verify by looking at the classname
	 */
	static boolean checkCallerClassName() {
		// With the usual stack layout, index 0 is Thread.getStackTrace, 1 is this method, 2 is the
		// public setter and 3 is the setter's caller, whose class name is compared. Only the name
		// is checked.
		final StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
		if(stacktrace.length < 3) return false;
		final StackTraceElement e = stacktrace[3];
		return ORG_BRIVEFEN_NIOSERVER_SERVER.equals(e.getClassName());
	}
	
	public static ScheduledExecutorService getServerScheduledExe() {
		// Same one-time lookup as getServerExe, for the scheduled executor.
		if(!ssExeNotAvailable) {
			ssExeNotAvailable = true;
			try {
				final Class<?> loadClass = Utils.class.getClassLoader().loadClass(ORG_BRIVEFEN_NIOSERVER_SERVER);
				if(loadClass != null) {
					Method method = loadClass.getMethod("getScheduledExecutorService");
					if(method != null) {
						ssexe = (ScheduledExecutorService) method.invoke(null);
					}
				}
				shutdownTempExe();
			} catch (Exception e) {
				ssExeNotAvailable = true;
			} 
		}
		return ssexe;
	}

	public static void setServerScheduledExe(ScheduledExecutorService ssexe) {
		// Same caller check as setServerExe.
		boolean equals = checkCallerClassName();
		if(equals) {
			Utils.ssexe = ssexe;
			ssExeNotAvailable = true;
			shutdownTempExe();
		}else {
			throw new RuntimeException("UnAuthorized method invoke!");
		}
	}
	
	public static void archive(final String archiveLoc, final String srcName, boolean compress) throws IOException {
		// A null or empty name prints a message and returns without throwing.
		if(NullCheck.isNullOrEmpty(srcName)) {
			System.err.println("Unable to archive file null");
			return;
		}
		archive(archiveLoc, Paths.get(srcName), compress);
	}
	

	public static void archive(final String archiveLoc, final Path src, boolean compress) throws IOException {
		if(src == null) {
			System.err.println("Unable to archive file null");
			return;
		}
		if(!Files.exists(src)) {
			System.err.println("Unable to archive file "+src.toAbsolutePath());
			return;
		}
		Path archivPath = null;
		String comprExt="";
		if(compress) {
			comprExt=".gz";
		}
		// Without archiveLoc, the archive goes to an archives folder beside the source:
		// logs/app.log with compress set becomes logs/archives/app.log.gz. With archiveLoc, it is
		// that folder plus the file name and extension.
		if(NullCheck.isNullOrEmpty(archiveLoc)) {
			Path parent = src.getParent();
			if(parent != null) {
				archivPath = parent.resolve("archives").resolve(src.getFileName()+comprExt);
			}else{
				archivPath = src.resolve("archives").resolve(src.getFileName()+comprExt);
			}
		} else {
			archivPath = Paths.get(archiveLoc).resolve(src.getFileName()+comprExt);
		}
		Path parent = archivPath.getParent();
		if(parent != null) {
			if(Files.notExists(parent)) {
				Files.createDirectories(parent, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS)));
			}
		}
		
		// The compressed copy is written in 64 KB rounds. The source is opened with
		// DELETE_ON_CLOSE, so it is removed when its stream closes at the end of the try block,
		// including when an error ends the block early.
		if(compress) {
			if(!Files.exists(archivPath)) {
				Files.createFile(archivPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS)));
			}
			ByteBuffer buffer = ByteBuffer.allocate(0x10000); // 64kb
			try (ReadableByteChannel in = Channels.newChannel(
					Files.newInputStream(src, StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE)
					);
					WritableByteChannel out = Channels.newChannel(new GZIPOutputStream(Files.newOutputStream(archivPath, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)))
					) {
			    // Each round fills the buffer, flips it for reading, writes it and clears it for
			    // the next read. Closing the GZIP stream writes its trailer.
			    while (in.read(buffer) != -1) {
			        buffer.flip();
			        out.write(buffer);
			        buffer.clear();
			    }
			}
		}else {
			// Without compression, the file is moved in one atomic step, replacing an older
			// archive of the same name. An atomic move across file stores throws
			// AtomicMoveNotSupportedException.
			Files.move(src, archivPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
	}

	/**
	 * Retrives the No Lock Global variable which is used to create the Deques and Linked Lists. 
	 * It is highly recommended not to use this for any other purpose, w.r.t concurrency. 
	 */
	public static ALock getGlobalNoLock() {
		return globalNoLock;
	}

	/**
	 * Retrives the Reentrant Global lock. 
	 * It is highly recommended not to use this for any other purpose, w.r.t concurrency. 
	 */
	public static ALock getGlobalRentrantLock() {
		return globalRentrantLock;
	}

	/**
	 * Retrives the Global lock. 
	 * It is highly recommended not to use this for any other purpose, w.r.t concurrency. 
	 */
	public static ALock getGlobalLock() {
		return globalLock;
	}

	public static ARWLock getRWLock() {
		// The lock type chosen from the lock property when the class loads decides what each of
		// these three returns.
		return lockType.getRWLock();
	}

	public static ALock getRentrantLock() {
		return lockType.getReentrant();
	}

	public static ALock getLock() {
		return lockType.get();
	}
	
	public static ARWLock convertRWLock(final Lock lock) {
		// Adapts a plain Lock to the read-write interface by returning the same lock for both
		// sides, so readers exclude each other as well as writers. An object that is already an
		// ARWLock is returned unchanged.
		if(lock == null) return null;
		if(ARWLock.class.isAssignableFrom(lock.getClass())) {
			return (ARWLock) lock;
		}else {
			return new ARWLock() {
				@Override
				public Lock readLock() {
					return lock;
				}
				@Override
				public Lock writeLock() {
					return lock;
				}
			};
		}
	}
	
	public static ARWLock decorate(final ReadWriteLock lock) {
		// Forwards to the wrapped lock's own read and write locks; an existing ARWLock is returned
		// as is.
		if(lock == null) return null;
		if(ARWLock.class.isAssignableFrom(lock.getClass())) {
			return (ARWLock) lock;
		}else {
			return new ARWLock() {
				
				@Override
				public Lock readLock() {
					return lock.readLock();
				}
				
				@Override
				public Lock writeLock() {
					return lock.writeLock();
				}
			};
		}
	}
	
	public static ALock decorate(final Lock lock) {
		// Forwards each Lock method to the wrapped lock; an existing ALock is returned as is.
		if(lock == null) return null;
		if(ALock.class.isAssignableFrom(lock.getClass())) {
			return (ALock) lock;
		}else {
			return new ALock() {
				
				@Override
				public void unlock() {
					lock.unlock();
				}
				
				@Override
				public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
					return lock.tryLock(time, unit);
				}
				
				@Override
				public boolean tryLock() {
					return lock.tryLock();
				}
				
				@Override
				public Condition newCondition() {
					return lock.newCondition();
				}
				
				@Override
				public void lockInterruptibly() throws InterruptedException {
					lock.lockInterruptibly();
				}
				
				@Override
				public void lock() {
					lock.lock();
				}
			};
		}
	}

	public static <K, V> Map<K, V> newConcurrentMap(Map<K, V> map) {
		// Prefers the loaded map class's constructor taking a Map when useAmap is set. If that
		// fails, the error is printed and a ConcurrentHashMap copy is made instead.
		// ConcurrentHashMap rejects null keys and values, so a source holding them throws
		// NullPointerException there.
		Class<?> loadAmapClass = getAmapClass();
		if(useAmap && loadAmapClass != null) {
			try {
				if(objAmapCons == null) {
					objAmapCons = loadAmapClass.getConstructor(Map.class);
				}
				return (Map<K, V>) objAmapCons.newInstance(map);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if(map == null) return new ConcurrentHashMap<K, V>();
		return new ConcurrentHashMap<K, V>(map);
	}
	
	public static <K, V> Map<K, V> newConcurrentMemoryMap(Map<K, V> map) {
		// Same as newConcurrentMap(Map), using the other map class.
		Class<?> loadPmapClass = getPmapClass();
		if(useAmap && loadPmapClass != null) {
			try {
				if(objPmapCons == null) {
					objPmapCons = loadPmapClass.getConstructor(Map.class);
				}
				return (Map<K, V>) objPmapCons.newInstance(map);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if(map == null) return new ConcurrentHashMap<K, V>();
		return new ConcurrentHashMap<K, V>(map);
	}
	

	static Object getNewAmapInstance(Class<?> loadAmapClass, boolean noLock) {
		// Shared by newMap(boolean); it returns null on failure, so the caller picks its own
		// fallback.
		try {
			if(bolAmapCons == null) {
				bolAmapCons = loadAmapClass.getConstructor(boolean.class);
			}
			return bolAmapCons.newInstance(noLock);
		} catch (Exception ignored) {
			System.err.println(ignored.toString());
		}
		return null;
	}

	static Object getNewPmapInstance(Class<?> loadPmapClass) {
		// Returns null on failure, so each caller falls back to a JDK map of its choice.
		try {
			if(emptyPmapCons == null) {
				emptyPmapCons = loadPmapClass.getConstructor();
			}
			return emptyPmapCons.newInstance(EMPTY_ARGS);
		} catch (Exception ignored) {
			System.err.println(ignored.toString());
		}
		return null;
	}
	

	static Object getNewAmapInstance(Class<?> loadAmapClass) {
		// newConcurrentMap, newMap and newLinkedMap all use this, so they receive the same kind of
		// instance and differ only in their fallbacks.
		try {
			if(emptyAmapCons == null) {
				emptyAmapCons = loadAmapClass.getConstructor();
			}
			return emptyAmapCons.newInstance(EMPTY_ARGS);
		} catch (Exception ignored) {
			System.err.println(ignored.toString());
		}
		return null;
	}

	public static <K, V> Map<K, V> newConcurrentMap() {
		Class<?> loadAmapClass = getAmapClass();
		if(useAmap && loadAmapClass != null) {
			Object o = getNewAmapInstance(loadAmapClass);
			if(o != null) return (Map<K, V>) o;
		}
		return new ConcurrentHashMap<K, V>();
	}
	

	public static <K, V> Map<K, V> newConcurrentMemoryMap() {
		Class<?> loadPmapClass = getPmapClass();
		if(useAmap && loadPmapClass != null) {
			Object o = getNewPmapInstance(loadPmapClass);
			if(o != null) return (Map<K, V>) o;
		}
		return new ConcurrentHashMap<K, V>();
	}

	public static <K, V> Map<K, V> newConcurrentMap(ALock lock) {
		// The lock is passed to the loaded class only; the ConcurrentHashMap fallback ignores it.
		Class<?> loadAmapClass = getAmapClass();
		if(useAmap && loadAmapClass != null) {
			try {
				if(lckAmapCons == null) {
					lckAmapCons = loadAmapClass.getConstructor(ALock.class);
				}
				return (Map<K, V>) lckAmapCons.newInstance(lock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ConcurrentHashMap<K, V>();
	}

	public static <K, V> Map<K, V> newMap() {
		// Not gated by useAmap: the loaded class is used whenever it can be found, with HashMap as
		// the fallback.
		Class<?> loadAmapClass = getAmapClass();
		if(loadAmapClass != null) {
			Object o = getNewAmapInstance(loadAmapClass);
			if(o != null) return (Map<K, V>) o;
		}
		return new HashMap<K, V>();
	}
	
	public static <K, V> Map<K, V> newMemoryMap() {
		Class<?> loadPmapClass = getPmapClass();
		if(loadPmapClass != null) {
			Object o = getNewPmapInstance(loadPmapClass);
			if(o != null) return (Map<K, V>) o;
		}
		return new HashMap<K, V>();
	}

	public static <K, V> Map<K, V> newMap(boolean noLock) {
		// The noLock flag goes to the loaded class's boolean constructor; the HashMap fallback has
		// no locking to switch.
		Class<?> loadAmapClass = getAmapClass();
		if(loadAmapClass != null) {
			Object o = getNewAmapInstance(loadAmapClass, noLock);
			if(o != null) return (Map<K, V>) o;
		}
		return new HashMap<K, V>();
	}

	public static <K, V> Map<K, V> newMap(Map<K, V> map) {
		// Same constructor as newConcurrentMap(Map), but the fallback is a HashMap copy, which
		// accepts null keys and values. A null source gives an empty map.
		Class<?> loadAmapClass = getAmapClass();
		if(useAmap && loadAmapClass != null) {
			try {
				if(objAmapCons == null) {
					objAmapCons = loadAmapClass.getConstructor(Map.class);
				}
				return (Map<K, V>) objAmapCons.newInstance(map);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if(map == null) return new HashMap<K, V>();
		return new HashMap<K, V>(map);
	}
	
	public static <K, V> Map<K, V> newLinkedMap() {
		// The fallback LinkedHashMap keeps insertion order. With the loaded class, the instance is
		// the same kind newMap returns.
		Class<?> loadAmapClass = getAmapClass();
		if(useAmap && loadAmapClass != null) {
			Object o = getNewAmapInstance(loadAmapClass);
			if(o != null) return (Map<K, V>) o;
		}
		return new LinkedHashMap<K, V>();
	}
	
	public static <K, V> Map<K, V> newLinkedMemoryMap() {
		Class<?> loadPmapClass = getPmapClass();
		if(useAmap && loadPmapClass != null) {
			Object o = getNewPmapInstance(loadPmapClass);
			if(o != null) return (Map<K, V>) o;
		}
		return new LinkedHashMap<K, V>();
	}
	
	public static <V> List<V> newConcurrentArrList(){
		// The fallback CopyOnWriteArrayList copies its whole array on every write.
		Class<?> loadClass = getArrListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyArrListCons == null) {
					emptyArrListCons = loadClass.getConstructor();
				}
				return (List<V>) emptyArrListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new CopyOnWriteArrayList<V>();
	}
	

	public static Collection<Object> newBtree(boolean nolock){
		// The loaded class receives the nolock flag. Without it, nolock picks an ArrayList and
		// otherwise a CopyOnWriteArrayList, both of which keep insertion order.
		Class<?> loadClass = getBTreeClass();
		if(useAcoll && loadClass != null) {
			try {
				if(bolBtreeCons == null) {
					bolBtreeCons = loadClass.getConstructor(boolean.class);
				}
				return (Collection<Object>) bolBtreeCons.newInstance(nolock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if(nolock) {
			return new ArrayList<Object>();
		}
		return new CopyOnWriteArrayList<Object>();
	}
	

	public static <V> List<V> newArrList(){
		// Shares the cached no-arg constructor with newConcurrentArrList and
		// newConcurrentQueue_ArrList, so all three return the same kind of object when the class
		// loads.
		Class<?> loadClass = getArrListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyArrListCons == null) {
					emptyArrListCons = loadClass.getConstructor();
				}
				return (List<V>) emptyArrListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ArrayList<V>();
	}
	
	
	public static <V> List<V> newArrList(Collection<V> list){
		// The collection, null included, is handed to the loaded class's Collection constructor.
		// The ArrayList fallback copies it, or starts empty for null.
		Class<?> loadClass = getArrListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(objArrListCons == null) {
					objArrListCons = loadClass.getConstructor(Collection.class);
				}
				return (List<V>) objArrListCons.newInstance(list);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if(list != null) {
			return new ArrayList<V>(list);
		}else {
			return new ArrayList<V>();
		}
	}
	
	public static <V> List<V> newArrList(V[] arr){
		// A null array gives an empty list; otherwise the elements are copied from an
		// Arrays.asList view.
		if(arr == null) return newArrList();
		return newArrList(Arrays.asList(arr));
	}

	public static <V> List<V> newArrList(int size){
		// The size is an initial capacity, not a length, so the list starts empty. A negative size
		// makes the ArrayList fallback throw IllegalArgumentException.
		Class<?> loadClass = getArrListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(intArrListCons == null) {
					intArrListCons = loadClass.getConstructor(int.class);
				}
				return (List<V>) intArrListCons.newInstance(size);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ArrayList<V>(size);
	}
	
	
	public static <V> Queue<V> newQueue(List<V> list){
		// The loaded linked list is built empty and then filled with addAll, while the fallback
		// LinkedList copies the list in its constructor. Order is kept either way.
		Class<?> loadClass = getLnkListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyLnkListCons == null) {
					emptyLnkListCons = loadClass.getConstructor();
				}
				Queue<V> newInstance = (Queue<V>) emptyLnkListCons.newInstance(EMPTY_ARGS);
				newInstance.addAll(list);
				return newInstance;
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedList<V>(list);
	}
	
	
	public static <V> Queue<V> newQueue(){
		Class<?> loadClass = getLnkListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyLnkListCons == null) {
					emptyLnkListCons = loadClass.getConstructor();
				}
				return (Queue<V>) emptyLnkListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedList<V>();
	}
	
	
	public static <V> Queue<V> newConcurrentQueue(){
		// Same class and constructor as newQueue, so with the class loaded both return the same
		// kind of queue; only the fallbacks differ.
		Class<?> loadClass = getLnkListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyLnkListCons == null) {
					emptyLnkListCons = loadClass.getConstructor();
				}
				return (Queue<V>) emptyLnkListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ConcurrentLinkedQueue<V>();
	}
	
	
	public static <V> Queue<V> newConcurrentQueue_ArrList(){
		// The array list instance is cast to Queue. If it does not implement Queue, the
		// ClassCastException is caught and a ConcurrentLinkedQueue is returned.
		Class<?> loadClass = getArrListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyArrListCons == null) {
					emptyArrListCons = loadClass.getConstructor();
				}
				return (Queue<V>) emptyArrListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ConcurrentLinkedQueue<V>();
	}
	
	
	public static <V> Queue<V> newConcurrentQueue(ALock lock){
		// The lock is passed to the loaded class; the fallback queue ignores it.
		Class<?> loadClass = getLnkListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(lckLnkListCons == null) {
					lckLnkListCons = loadClass.getConstructor(ALock.class);
				}
				return (Queue<V>) lckLnkListCons.newInstance(lock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new ConcurrentLinkedQueue<V>();
	}
	
	public static <V> List<V> newConcurrentLinkedList(ALock lock){
		// The fallback CopyOnWriteArrayList ignores the lock.
		Class<?> loadClass = getLnkListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(lckLnkListCons == null) {
					lckLnkListCons = loadClass.getConstructor(ALock.class);
				}
				return (List<V>) lckLnkListCons.newInstance(lock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new CopyOnWriteArrayList<V>();
	}
	
	public static <V> List<V> newConcurrentLinkedList(){
		Class<?> loadClass = getLnkListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyLnkListCons == null) {
					emptyLnkListCons = loadClass.getConstructor();
				}
				return (List<V>) emptyLnkListCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new CopyOnWriteArrayList<V>();
	}
	
	public static <V> Deque<V> newDeque(){
		// Built with globalNoLock. deepclone uses these deques as task stacks that only the
		// calling thread touches.
		Class<?> loadClass = getLnkListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(lckLnkListCons == null) {
					lckLnkListCons = loadClass.getConstructor(ALock.class);
				}
				return (Deque<V>) lckLnkListCons.newInstance(globalNoLock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedList<V>();
	}
	
	public static <V> List<V> newLinkedList(){
		// Uses the two-argument constructor with globalNoLock and true. Its cached handle is
		// separate from the one-argument constructor used by newDeque.
		Class<?> loadClass = getLnkListClass();
		if(useAcoll && loadClass != null) {
			try {
				if(lckBolLnkListCons == null) {
					lckBolLnkListCons = loadClass.getConstructor(ALock.class, boolean.class);
				}
				return (List<V>) lckBolLnkListCons.newInstance(globalNoLock, true);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new LinkedList<V>();
	}
	
	public static <V> List<V> newLinkedList(Collection<V> list){
		// addAll keeps the source's iteration order; a null source gives an empty list.
		List<V> newLinkedList = newLinkedList();
		if(list != null) newLinkedList.addAll(list);
		return newLinkedList;
	}
	
	public static <V> List<V> newLinkedList(V[] arr){
		if(arr == null) return newLinkedList();
		return newLinkedList(Arrays.asList(arr));
	}

	public static <V> Set<V> newConcurrentSet(){
		// The fallback CopyOnWriteArraySet scans its array on each lookup.
		Class<?> loadClass = getSetClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyLnkSetCons == null) {
					emptyLnkSetCons = loadClass.getConstructor();
				}
				return (Set<V>) emptyLnkSetCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new CopyOnWriteArraySet<V>();
	}
	

	public static <V> Set<V> newSet(){
		// Same class and constructor as newConcurrentSet; the fallback is a HashSet instead.
		Class<?> loadClass = getSetClass();
		if(useAcoll && loadClass != null) {
			try {
				if(emptyLnkSetCons == null) {
					emptyLnkSetCons = loadClass.getConstructor();
				}
				return (Set<V>) emptyLnkSetCons.newInstance(EMPTY_ARGS);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new HashSet<V>();
	}

	public static <V> Set<V> newSet(boolean nolock){
		Class<?> loadClass = getSetClass();
		if(useAcoll && loadClass != null) {
			try {
				if(bolLnkSetCons == null) {
					bolLnkSetCons = loadClass.getConstructor(boolean.class);
				}
				return (Set<V>) bolLnkSetCons.newInstance(nolock);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		return new HashSet<V>();
	}
	
	public static <V> Set<V> newSet(Collection<V> list){
		Class<?> loadClass = getSetClass();
		if(useAcoll && loadClass != null) {
			try {
				if(objLnkSetCons == null) {
					objLnkSetCons = loadClass.getConstructor(Collection.class);
				}
				return (Set<V>) objLnkSetCons.newInstance(list);
			} catch (Exception ignored) {
				System.err.println(ignored.toString());
			}
		}
		if(list != null) return new HashSet<V>(list);
		return new HashSet<V>();
	}

	public static <V> Set<V> newSet(V[] arr){
		// Elements go through a set, so duplicates collapse: "a", "a", "b" gives two elements. A
		// null array gives an empty set.
		if(arr == null) return newSet();
		return newSet(Arrays.asList(arr));
	}

	public static <T> ThreadLocal<T> newThreadLocal(){
		// With useAmap, the Threadlocal class is built with null and -1L; otherwise a standard
		// ThreadLocal is returned.
		if(useAmap) {
			return new Threadlocal<T>(null, -1L);
		}else {
			return new ThreadLocal<T>();
		}
	}

	public static void close(Object... closables){
		// Closes each non-null argument that is AutoCloseable. A failure is printed and the loop
		// goes on to the rest; other objects are ignored.
		if(closables != null) {
			for (Object o : closables) {
				if(o != null && AutoCloseable.class.isAssignableFrom(o.getClass())) {
					try {
						((AutoCloseable) o).close();
					} catch (Throwable e) {
						System.err.println(Utils.stackTraceToString(e));
					}
				}else if(o != null && Closeable.class.isAssignableFrom(o.getClass())) {
					try {
						((Closeable) o).close();
					} catch (Throwable e) {
						System.err.println(Utils.stackTraceToString(e));
					}
				}
			}
		}
	}
	
	private static final String CLOSE_METHOD = "close";
	
	public static void closeLLogger(Object loggerin) {
		// Matches the logger by exact class name, so the logger class is loaded only when such an
		// object is passed. Its close method is found and invoked reflectively, and any failure is
		// printed.
		if(loggerin != null && loggerin.getClass().getName().equals(ORG_BRIVEFEN_LOG_LIGHTNINGLOGGER)) {
			Class<?> lLoggerClass = getLLoggerClass();
			if(lLoggerClass != null) {
				try {
					Method method = lLoggerClass.getMethod(CLOSE_METHOD);
					if(method != null) {
						method.invoke(loggerin);
					}
				} catch (Exception e) {
					System.err.println(Utils.stackTraceToString(e));
				}
			}
		}
	}
	
	public static void setEnv(String key, String value) {
		// An unchanged value is left alone; a different value replaces the old one after it is
		// cleared.
		String oldValue = System.getProperty(key);
		if(oldValue != null) {
			if(oldValue.equals(value)) {
				return;
			}
			System.clearProperty(key);
			System.setProperty(key, value);
		}else {
			System.setProperty(key, value);
		}
	}

	public static List<Object> convertMapToList(Map<Object, Object> map){
		// Reads the keys 0 to size-1 as Integer keys, in that order, and adds whatever each lookup
		// returns. {0=a, 1=b} gives [a, b] and {1=a, 2=b} gives [null, a]. Keys of type Long never
		// match the Integer lookups, so every slot is null. Null or empty maps return null.
		if(NullCheck.isNullOrEmpty(map)) return null;
		int size = map.size();
		List<Object> list = newLinkedList();
		for (int i = 0; i < size; i++) {
			list.add(map.get(i));
		}
		return list;
	}
	
	/**
	 * Sorts the maps by their value under key, highest first; numbers compare by value and other
	 * values by their text, and maps without the key go last.
	 */
	public static void sortDesc(List<Map<String, Object>> list, String key) {
		sortByKey(list, key, -1);
	}

	/**
	 * Same ordering rules as sortDesc but lowest first; maps without the key still go last.
	 */
	public static void sortAsc(List<Map<String, Object>> list, String key) {
		sortByKey(list, key, 1);
	}

	/**
	 * Nulls are placed last in either direction because their result is not multiplied by order.
	 * Numbers compare by double value, and mixed or other values compare by text. Integers 9 and
	 * 10 sort 9, 10 ascending, while the strings "10" and "9" sort "10" first.
	 */
	static void sortByKey(List<Map<String, Object>> list, final String key, final int order) {
		list.sort(new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> m1, Map<String, Object> m2) {
				Object o1 = m1.get(key), o2 = m2.get(key);
				if(o1 == null || o2 == null) {
					return o1 == null ? (o2 == null ? 0 : 1) : -1;
				}else if(o1 instanceof Number && o2 instanceof Number) {
					return order * Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
				}
				return order * o1.toString().compareTo(o2.toString());
			}
		});
	}

	public static <T> T proxy(SingletonProcrastinator.Factory<T> creator, Class<?>[] interfaces){
		  // Creates a proxy implementing the given interfaces, whose calls go to a
		  // SingletonProcrastinator built from creator.
		  return (T) Proxy.newProxyInstance(CLASS_LOADER, interfaces, new SingletonProcrastinator<T>(creator));
	}

	public static <T> T proxy(SingletonProcrastinator.Factory<T> creator, Class<?> klass){
		  return proxy(creator, new Class[]{klass});
	}
	
	public static Map<String, Object> getReflectionValues(final Object valueObject)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		return getReflectionValues(valueObject, null);
	}

	static Map<String, Object> getReflectionValues(final Object valueObject, Map<String, Object> valuesin)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// Fills one map from the object's class and each superclass, stopping before Object.
		// Because getReflection uses putIfAbsent, the subclass, visited first, wins when a name
		// repeats. Passing valuesin adds to an existing map instead of a new one.
		Map<String, Object> values = valuesin;
		if(values == null) {
			values = newMap();
		}
		final Map<String, Object> valuesout = values;
		Class<?> klass = valueObject.getClass();
		do {
			getReflection(valueObject, valuesout, klass);
			klass = klass.getSuperclass();
		}while (klass != Object.class);
		return valuesout;
	}

	static void getReflection(final Object valueObject, final Map<String, Object> valuesout, Class<?> klass)
			throws SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// The shared cache is created under globalLock on first use; later calls skip the lock
		// once the field is set.
		if(allGetterMethodFieldMaps == null) {
			try(ALock lock = globalLock.open()){
				allGetterMethodFieldMaps = newConcurrentMemoryMap();
			}
		}
		final Map<Field, Method> existing = allGetterMethodFieldMaps.get(klass);
		Map<Field, Method> methodToFieldMap = existing == null ? newMap() : existing ;
		// A class seen before uses its cached field-to-getter map. On the first visit, the map is
		// built and the getters are invoked in the same pass. A class with no matching getter
		// stores an empty map, which this test treats as missing, so such a class is scanned again
		// on every call.
		if(NullCheck.isNullOrEmpty(methodToFieldMap)){
			final Collection<Field> declaredFields = newArrList(klass.getDeclaredFields());
			final Collection<Method> declaredMethods = newArrList(klass.getDeclaredMethods());
			for(final Field field : declaredFields){
				if(!Modifier.isStatic(field.getModifiers())){
					for (Method m : declaredMethods) {
						// A getter matches by name ignoring case, so field active matches
						// getActive, isActive or ISACTIVE. Only methods declared on this class are
						// searched, and the first match wins.
						if(m.getName().equalsIgnoreCase("get"+field.getName()) ||
								m.getName().equalsIgnoreCase("is"+field.getName())) {
							if(methodToFieldMap != null) {
								methodToFieldMap.put(field, m);
								final Object invoke = m.invoke(valueObject, EMPTY_ARGS);
								valuesout.putIfAbsent(field.getName(), invoke);
							}
							break;
						}
					}
				}
			}
			allGetterMethodFieldMaps.put(klass, Collections.unmodifiableMap(methodToFieldMap));
		} else {
			for (Map.Entry<Field, Method> entry : methodToFieldMap.entrySet()) {
				final Object invoke = entry.getValue().invoke(valueObject, EMPTY_ARGS);
				valuesout.putIfAbsent(entry.getKey().getName(), invoke);
			}
		}
	}
	
	public static <T> T setReflectionValues(final Class<T> klass, final Map<String, Object> values, boolean clearVal)
				throws ReflectiveOperationException {
		return setReflectionValues(klass, values, clearVal, null);
	}
	
	public static <T> T setReflectionValues(final Class<T> klass, final Map<String, Object> values, boolean clearVal, final DateFormat dateFormat) 
				throws ReflectiveOperationException {
		// A Map target gets the values map itself back, without copying.
		if(Map.class.isAssignableFrom(klass)) return (T) values;
		// Needs a no-argument constructor; without one this throws NoSuchMethodException.
		final T valueObject = klass.getDeclaredConstructor().newInstance();
		Class<?> current = klass;
		// Each class up to Object sets its own declared fields. With clearVal, values used by a
		// subclass are removed before the superclass is visited, so a field name repeated higher
		// up does not receive the same value twice. The keys left over are the ones no setter
		// took.
		do {
			setReflectionValues(current, values, valueObject, clearVal, dateFormat);
			current = current.getSuperclass();
		}while (current != Object.class);
		return valueObject;
	}

	public static <T> void setReflectionValues(Class<?> klass, final Map<String, Object> values, final T valueObject, boolean clearVal, final DateFormat dateFormat)
			throws SecurityException, ReflectiveOperationException {
		// Empty or null values do nothing. The setter cache follows the same build-once rules as
		// the getter cache, with the reentrant global lock guarding its creation.
		if(NullCheck.isNullOrEmpty(values)) return;
		if(allSetterMethodFieldMaps == null) {
			try(ALock lock = globalRentrantLock.open()){
				allSetterMethodFieldMaps = newConcurrentMemoryMap();
			}
		}
		final Map<Field, Method> existing = allSetterMethodFieldMaps.get(klass);
		Map<Field, Method> methodToFieldMap = existing == null ? newMap() : existing ;
		if(NullCheck.isNullOrEmpty(methodToFieldMap)){
			final Collection<Field> declaredFields = newArrList(klass.getDeclaredFields());
			final Collection<Method> declaredMethods = newArrList(klass.getDeclaredMethods());
			Object value;
			for(Field field : declaredFields){
				if(!Modifier.isStatic(field.getModifiers())){
					// A setter matches set plus the field name, ignoring case. A null or absent
					// value leaves the field untouched.
					final String methodName = "set"+field.getName();
					for (Method method : declaredMethods) {
						if(method.getName().equalsIgnoreCase(methodName)){
							if(methodToFieldMap != null) {
								methodToFieldMap.put(field, method);
								value = values.get(field.getName());
								if(value != null) {
									setValue(valueObject, field, method, value, dateFormat);
									if(clearVal){
										values.remove(field.getName());
	 								}
								}
							}
							break;
						}
					}
				}
			}
			allSetterMethodFieldMaps.put(klass, Collections.unmodifiableMap(methodToFieldMap));
		} else {
			Object value;
			for (Map.Entry<Field, Method> entry : methodToFieldMap.entrySet()) {
				value = values.get(entry.getKey().getName());
				if(value != null) {
					setValue(valueObject, entry.getKey(), entry.getValue(), value, dateFormat);
					if(clearVal){
						values.remove(entry.getKey().getName());
					}
				}
			}
		}
	}

	static <T> void setValue(T typeObject, Field field, Method method, Object value, DateFormat dateFormat)
			throws ReflectiveOperationException {
		if(value == null) return;
		final Class<?> type = field.getType();
		// Conversions are tried in this order: direct assignment, collection to array, collection
		// to List, collection to Set, map to nested object, string to Date, primitive parsing,
		// enum lookup, and finally passing the value through. A collection of maps for a List or Set
		// of beans skips direct assignment, so its maps become beans.
		final Type elementType = field.getGenericType() instanceof ParameterizedType ? ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] : null;
		// For a field List<Person> given a list of maps, the element type is Person and the first
		// element is a Map. The value therefore skips direct assignment, and each map becomes a
		// Person in the List branch. For List<Map> the element type accepts a Map, so the flag
		// stays false and the list is assigned as it is. Only the first element is inspected.
		final boolean beansFromMaps = value instanceof Collection && elementType instanceof Class && !((Class<?>) elementType).isAssignableFrom(Map.class)
				&& !((Collection<?>) value).isEmpty() && ((Collection<?>) value).iterator().next() instanceof Map;
		if(type.isAssignableFrom(value.getClass()) && !beansFromMaps){
			method.invoke(typeObject, value);
		}else if(Collection.class.isAssignableFrom(value.getClass()) && type.isArray()){
			// Builds an array of the field's component type. For an int[] field, [1, "2"] goes
			// element by element through the int parser. Object arrays take the elements as they
			// are, and any other component type treats each element as a map for a nested bean.
			Class<?> componentType = type.getComponentType();
			Object array = Array.newInstance(componentType, ((Collection<?>) value).size());
			boolean primitiveOrNumber = isPrimitiveOrNumberOrDate(componentType);
			ObjectParser p = getObjectParser(componentType);
			int idx = 0;
			for (Object obj : (Collection<?>) value) {
				if(primitiveOrNumber){
					Array.set(array, idx++, p.parse(obj));
				} else if(componentType == Object.class){
					Array.set(array, idx++, obj);
				} else {
		    		@SuppressWarnings("unchecked")
					Object setValues = setReflectionValues(componentType, (Map<String, Object>) obj, false, dateFormat);
					Array.set(array, idx++, setValues);
				}
			}
			method.invoke(typeObject, array);
		}else if(Collection.class.isAssignableFrom(value.getClass()) && List.class.isAssignableFrom(type)){
			// The element type comes from the field's first type argument. Map elements are copied
			// into a new list, simple types are parsed one by one, and anything else is built as a
			// bean from each element map.
			ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
            Class<?> genericClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
            if(Map.class.isAssignableFrom(genericClass)){
            	method.invoke(typeObject, newArrList((Collection<?>) value));
            }else{
				List<Object> list = newArrList();
				boolean primitiveOrNumber = isPrimitiveOrNumberOrDate(genericClass);
				ObjectParser p = getObjectParser(genericClass);
				for (Object obj : (Collection<?>) value) {
					if(primitiveOrNumber){
						list.add(p.parse(obj));
					} else {
	    				@SuppressWarnings("unchecked")
	                    Object setValues = setReflectionValues(genericClass, (Map<String, Object>) obj, false, dateFormat);
	                    list.add(setValues);
					}
				}
				method.invoke(typeObject, list);
            }
		}else if(Collection.class.isAssignableFrom(value.getClass()) && Set.class.isAssignableFrom(type)){
			// Same as the List branch but collected into newSet, so duplicate parsed values
			// collapse.
			ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
            Class<?> genericClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];
            if(Map.class.isAssignableFrom(genericClass)){
            	method.invoke(typeObject, newSet((Collection<?>) value));
            }else{
				Set<Object> set = newSet();
				boolean primitiveOrNumber = isPrimitiveOrNumberOrDate(genericClass);
				ObjectParser p = getObjectParser(genericClass);
				for (Object obj : (Collection<?>) value) {
					if(primitiveOrNumber){
						set.add(p.parse(obj));
					} else {
	    				@SuppressWarnings("unchecked")
	                    Object setValues = setReflectionValues(genericClass, (Map<String, Object>) obj, false, dateFormat);
	                    set.add(setValues);
					}
				}
				method.invoke(typeObject, set);
            }
		}else if(Map.class.isAssignableFrom(value.getClass())){
			// A map given for a non-Map field becomes a nested bean of the field type. clearVal is
			// false, so the nested map keeps its entries.
			@SuppressWarnings("unchecked")
			final
			Object nested = setReflectionValues(type, (Map<String, Object>) value, false, dateFormat);
			method.invoke(typeObject, nested);
		}else if(String.class.isAssignableFrom(value.getClass()) && Date.class.isAssignableFrom(type)){
			// Without a caller format, the Date.toString layout is used. A parse failure is
			// printed and the field stays unset.
			if(dateFormat == null){dateFormat = new SimpleDateFormat(EEE_MMM_D_HH_MM_SS_Z_YYYY);}
			try {
				method.invoke(typeObject, dateFormat.parse((String) value));
			} catch (Exception e) {
				System.err.println(stackTraceToString(e));
			}
		}else if(isPrimitiveOrNumberOrDate(type)){
			// Simple field types are converted with their parser; for example, "42" for an int
			// field goes through the int parser.
			method.invoke(typeObject, getObjectParser(type).parse(value));
		}else{
			if(Enum.class.isAssignableFrom(type)) {
	        	// Enum constants are matched by toString. With no match, the string itself is
	        	// passed and the reflective call throws IllegalArgumentException.
	        	Object[] enumConstants = type.getEnumConstants();
	        	String str = value.toString();
	        	Object v = str;
	        	for (Object o : enumConstants) {
					if(o.toString().equals(str)){
						v = o;
						break;
					}
				}
	        	method.invoke(typeObject, v);
	        }else{
	        	method.invoke(typeObject, value);
	        }
		}
	}

	
	/**
	 * Checks if the class type is an array of primitives, their wrappers, String, BigDecimal or BigInteger
	 * 
	 * @param type The type of the object 
	 * @return whether the object is array of primitive type
	 */
	public static boolean isPrimitiveArray(Class<?> type) {
		// Matches by exact class, so only these one-dimensional arrays count; int[][] or Object[]
		// give false.
		return
		boolean[].class == type ||
		char[].class == type ||
		byte[].class == type ||
		short[].class == type ||
		int[].class == type ||
		long[].class == type ||
		float[].class == type ||
		double[].class == type ||
		String[].class == type ||
		Boolean[].class == type ||
		Character[].class == type ||
		Byte[].class == type ||
		Short[].class == type ||
		Integer[].class == type ||
		Long[].class == type ||
		Float[].class == type ||
		Double[].class == type ||
		BigDecimal[].class == type ||
		BigInteger[].class == type;
	}
	
	
	/**
	 * Checks if the class type is primitive or String or Date or Numbers or AsonConstant or Enum
	 * 
	 * @param type The type of the object 
	 * 
	 * @return whether the object is of type primitive
	 */
	public static boolean isPrimitiveType(Class<?> type){
		return isPrimitiveOrNumberOrDate(type) || Enum.class.isAssignableFrom(type);
	}
	
	/**
	 * Checks if the class type is primitive or String or Date or Numbers or AsonConstant
	 * 
	 * @param type The type of the object 
	 * 
	 * @return whether the object is of type primitive
	 */
	public static boolean isPrimitiveOrNumberOrDate(Class<?> type){
		// Number covers the wrappers from Byte to Double plus BigInteger and BigDecimal.
		// isPrimitive adds the primitives, Character and Boolean. Any Date subclass counts, but
		// String only by exact class.
		return Number.class.isAssignableFrom(type) || isPrimitive(type)
										|| Date.class.isAssignableFrom(type) || String.class == type
										|| AsonConstant.class.isAssignableFrom(type);
	}
	
	/**
	 * Checks if the class value is a primitive data type, Character or Boolean
	 * 
	 * @param type The type of the object 
	 * 
	 * @return whether the object is of type primitive
	 */
	public static boolean isPrimitive(Class<?> type){
		// Character and Boolean are listed because they are not Numbers; the other wrappers are
		// left to the Number test in isPrimitiveOrNumberOrDate.
		return byte.class == type || short.class == type || int.class == type || long.class == type
				|| float.class == type || double.class == type || char.class == type || Character.class == type 
				|| boolean.class == type || Boolean.class == type;
	}
	
	/**
	 * Returns the ObjectParser for specified class type
	 * 
	 * @param klass The type of the object 
	 * 
	 * @return the parser for the type
	 */
	static ObjectParser getObjectParser(Class<?> klass){
		// Exact-class checks pick the parser, with Date and AsonConstant matched by assignability.
		// Any other type, such as an AtomicInteger that passes the Number test elsewhere, gets the
		// same parser as int.
		if(String.class == klass){
			return STR_PARSER;
		}else if(Date.class.isAssignableFrom(klass)){
			return DATE_PARSER;
		}else if(boolean.class == klass || Boolean.class == klass){
			return BOL_PARSER;
		}else if(char.class == klass || Character.class == klass){
			return CHAR_PARSER;
		}else if(byte.class == klass || Byte.class == klass){
			return BYTE_PARSER;
		}else if(short.class == klass || Short.class == klass){
			return Numeric.s;
		}else if(int.class == klass || Integer.class == klass){
			return Numeric.i;
		}else if(long.class == klass || Long.class == klass){
			return Numeric.l;
		}else if(klass == BigInteger.class){
			return Numeric.bi;
		}else if(float.class == klass || Float.class == klass){
			return Fraction.f;
		}else if(double.class == klass || Double.class == klass){
			return Fraction.d;
		}else if(klass == BigDecimal.class){
			return Fraction.bd;
		}else if(AsonConstant.class.isAssignableFrom(klass)){
			return JCONS_PARSER;
		}
		return Numeric.i;
	}
	
	/**
	 * Finds the last index of the char by scanning the chars from end to start.
	 * 
	 * @param str 
	 * @param c Character to find
	 * 
	 * @return index of the char found
	 */
	public static int lastIndexOf(String str, char c) {
		// Scans from the end and returns the first match. It returns -1 when the character is
		// absent or when str is null or empty. In "a.b.c", '.' is found at 3.
		if(NullCheck.isNullOrEmpty(str)) return -1;
		char[] charArray = str.toCharArray();
		int i = charArray.length - 1;
		while(i >= 0) {
			if(charArray[i] == c) {
				return i;
			}
			i--;
		}
		return -1;
	}
	
	public static void skipExactly(InputStream in, long n, boolean te) throws IOException {
        // skip may pass fewer bytes than asked, so it repeats until n reaches zero; with n 100 and
        // skips of 60 then 40, the loop ends after two rounds. A round that skips nothing ends the
        // loop, throwing EOFException only when te is set.
        while (n != 0) {
            long skipped = in.skip(n);
            if (skipped == 0) {
            	if(te) throw new EOFException();
            	break;
            }
			n -= skipped;
        }
	}
	
}
