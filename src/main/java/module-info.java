/**
 * Declares the module, which exports the utils package and its lock subpackage.
 */
module org.brivefen.utils {
	requires java.base;
	
	exports org.brivefen.utils;
	exports org.brivefen.utils.lock;
}
