/* Stand-in for the kd.bos host platform: reads conversion rules (the rules are the store's botp_rule rows). */
package kd.bos.metadata.botp;

public class ConvertRuleReader {
}
