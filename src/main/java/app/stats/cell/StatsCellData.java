/*
 * Plain holder of the values that StatsCellHolder.bind reads for one list cell.
 */
package app.stats.cell;

//单元数据
public class StatsCellData {
    public int cellType;  //单元样式类型
    public long timestamp;
    public double weekAverage;
    public int sportType;
    public boolean visible; //是否为周统计单元
}
