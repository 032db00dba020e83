package util.collect;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static methods for building strings leniently.
 */
public abstract class StringFormat {

  /**
   * Generates a message string using a template and arguments.
   *
   * <p>Each argument is first turned into a string and stored back into {@code args}: a
   * {@code null} argument becomes "null", and an argument whose {@code toString} throws is
   * replaced by its class name, identity hash code and the exception's class name.
   *
   * <p>Placeholders in the template are then replaced in order by the arguments. If there are
   * more arguments than placeholders, the rest are appended to the message in square braces.
   */
  public static String lenientFormat(String template, Object ... args) {
    for (int argIndex = 0; argIndex < args.length; argIndex++) {
      Object arg = args[argIndex];
      if (arg == null) {
        arg = "null";
      } else {
        try {
          arg = arg.toString();
        } catch (Exception e) {
          String objectToString =
              arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
          Logger.getLogger("com.google.common.base.Strings")
              .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                  "Exception during lenientFormat for ".concat(objectToString), e);
          arg = "<" + objectToString + " threw " + e.getClass().getName() + ">";
        }
      }
      args[argIndex] = arg;
    }

    // start substituting the arguments into the '' placeholders
    StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
    int templateStart = 0;
    int i = 0;
    while (i < args.length) {
      int placeholderStart = template.indexOf("", templateStart);
      if (placeholderStart == -1) {
        break;
      }
      builder.append(template, templateStart, placeholderStart);
      builder.append(args[i]);
      templateStart = placeholderStart + 2;
      i++;
    }
    builder.append(template, templateStart, template.length());

    // if we run out of placeholders, append the extra args in square braces
    if (i < args.length) {
      builder.append(" [");
      builder.append(args[i++]);
      while (i < args.length) {
        builder.append(", ");
        builder.append(args[i++]);
      }
      builder.append(']');
    }

    return builder.toString();
  }

}
