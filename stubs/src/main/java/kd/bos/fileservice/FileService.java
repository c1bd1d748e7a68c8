/* Stand-in for the Kingdee Cosmic platform: FileService. */
package kd.bos.fileservice;

public class FileService {
}
