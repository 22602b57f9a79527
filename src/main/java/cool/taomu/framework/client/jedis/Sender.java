/*
 * Declares an empty class in the jedis client package.
 */
package cool.taomu.framework.client.jedis;

public class Sender {
}
