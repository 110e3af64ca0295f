package cz.garberix.jakub.utils;

public final class R {

	public static final class style {

		public static final int DividedLayout = 0x7f090002;
	}
}
