/*
 * Matches exactly one char value and prints it in Unicode escape form.
 */
package util.collect;

/**
 * Matches a single character.
 *
 */
final class SingleCharMatcher extends BaseCharMatcher {
  private final char matchChar;

  SingleCharMatcher(char matchChar) {
    this.matchChar = matchChar;
  }

  @Override
  public final boolean matches(char c) {
    return c == matchChar;
  }

  @Override
  public final String toString() {
    char[] cs={'\\','u','\0','\0','\0','\0'};
    int p=matchChar;
    // Fills slots 5 down to 2 with hex digits, starting from the lowest nibble. For example, 'a'
    // (0x61) gives 0061, printed after a backslash and a u.
    for(int i=0;i<4;i++){
    	cs[5-i]="0123456789ABCDEF".charAt(p&0xf);
    	p>>=4;
    }

    return "CharMatcher.is('"+String.copyValueOf(cs)+"')";
  }
}
