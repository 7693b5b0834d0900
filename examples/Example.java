/*
 * Parses a JSON text holding a hex stock, queries it by filter, sum function and index, renames
 * the shop, prints the text and adds two shorts.
 */
import org.brivefen.utils.Ason;
import org.brivefen.utils.Utils;

/**
 * Parses a small JSON text, queries it, sets a value, writes it back and adds two numbers.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Object fruit = new Ason().fromJson("{\"shop\":\"corner\",\"fruit\":["
				+ "{\"name\":\"apple\",\"price\":3,\"stock\":0x10},"
				+ "{\"name\":\"pear\",\"price\":5,\"stock\":2},"
				+ "{\"name\":\"plum\",\"price\":1.5,\"stock\":40}]}");
		System.out.println("cheaper than 4: " + Ason.getJson(fruit, "$.fruit[?(@.price < 4)].name"));
		// The stocks 0x10, 2 and 40 sum to 58.
		System.out.println("total stock: " + Ason.getJson(fruit, "$.fruit[sum(@.stock)]"));
		System.out.println("second fruit: " + Ason.getJson(fruit, "$.fruit[1].name"));
		Ason.setJson(fruit, "$.shop", "market");
		System.out.println(Ason.toJson(fruit));
		// 32767 is Short.MAX_VALUE, so the sum 32768 fits only a wider kind.
		System.out.println("32767 + 1 = " + Utils.getPrecision((short) 32767, (short) 1).add((short) 32767, (short) 1));
	}
}
