/*
 * Indexed list of text items with a default selected index.
 */
package app.util2;

public interface ItemProvider {
    int getCount();

    int getDefaultIndex();

    String getItem(int index);          // 返回指定索引位置的文本
}
