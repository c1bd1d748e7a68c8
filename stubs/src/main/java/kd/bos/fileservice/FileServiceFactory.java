/* Stand-in for the Kingdee Cosmic platform: FileServiceFactory. */
package kd.bos.fileservice;

public class FileServiceFactory {
}
