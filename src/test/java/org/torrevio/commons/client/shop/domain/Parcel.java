package org.torrevio.commons.client.shop.domain;

/**
 * Shapes of domain classes that the JAPTSY wraps must take: a getter that declares an exception,
 * a nested class whose superclass is nested too.
 */
public class Parcel {
	private String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getChecksum() throws java.io.IOException {
		return label;
	}

	public static class Box {
		private String code;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}
	}

	public static class BigBox extends Box {
		private Integer size;

		public Integer getSize() {
			return size;
		}

		public void setSize(Integer size) {
			this.size = size;
		}
	}
}
