/*
 * Returns a MemoryDataReader when local data is enabled, otherwise a DefaultDataReader.
 */
package kd.mpscmm.msbd.reserve.business.datasource;

public class DataReaderFactory {
	public static DataReader getDataReader() {
		if (MemoryDataReader.isUseLocalData()) {
			return new MemoryDataReader();
		}
		return new DefaultDataReader();
	}
}
