/* Stand-in for the Kingdee Cosmic platform: AppReader. */
package kd.bos.metadata.devportal;

public class AppReader {
}
