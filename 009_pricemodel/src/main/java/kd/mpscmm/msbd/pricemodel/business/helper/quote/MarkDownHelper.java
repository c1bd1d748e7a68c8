/*
 * Builds Markdown fragments for quote text: a level-four heading, bold text, and blockquote lines
 * indented by two, four or six em-space entities, plus a trimmer for condition strings. Each
 * builder copies its argument into a new StringBuilder, so the caller's builder is left unchanged.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

public class MarkDownHelper
{
  public static StringBuilder getFourLevel(StringBuilder str)
  {
    StringBuilder result = new StringBuilder("#### 　").append(str).append("  ####");
    return result;
  }

  public static StringBuilder thicker(StringBuilder str) {
    StringBuilder result = new StringBuilder("**").append(str).append("**");
    return result;
  }

  public static StringBuilder putTwoSpace(StringBuilder str)
  {
    StringBuilder result = new StringBuilder(">&emsp;&emsp;");
    return result.append(str);
  }

  public static StringBuilder putFourSpace(StringBuilder str) {
    StringBuilder result = new StringBuilder(">&emsp;&emsp;&emsp;&emsp;");
    return result.append(str);
  }

  public static StringBuilder putSixSpace(StringBuilder str) {
    StringBuilder result = new StringBuilder(">&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;");
    return result.append(str);
  }

  // Cuts the text from the first space up to the sixth space counted from the end.
  public static String formatConditon(String str) {
    // Example: for "x a b c d e f g" the first space is at 1 and the sixth from the end is at 3,
    // giving " a" with its leading space kept. With fewer than six spaces, end stays at the last
    // index and the final character is dropped.
    int begin = 0; int end = str.length() - 1;
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == ' ') {
        begin = i;
        break;
      }
    }
    int count = 0;
    for (int i = str.length() - 1; i >= 0; i--)
      if ((str.charAt(i) == ' ') && 
        (++count == 6)) {
        end = i;
        break;
      }

    return str.substring(begin, end);
  }
}
