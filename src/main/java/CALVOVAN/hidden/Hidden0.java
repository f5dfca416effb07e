/*
 * Declares twenty public static native methods, each taking a Class and returning nothing, with no
 * Java bodies. Every method carries the same two annotations, Hidden from the JDK-internal
 * jdk.internal.vm.annotation package and LambdaForm$Hidden. The class loads no library of its own,
 * so its methods can run only after some native code has bound them. Names follow the pattern
 * special_clinit_N_M, and the methods are listed in string order of the first number rather than
 * numeric order.
 */
package CALVOVAN.hidden;

import jdk.internal.vm.annotation.Hidden;

public class Hidden0{
	/**
	 * All twenty declarations share this shape, so adding one means copying both annotations and
	 * the single Class parameter.
	 */
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_0_120(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_10_10(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_11_120(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_12_50(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_13_00(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_14_10(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_15_00(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_16_20(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_17_20(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_18_10(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_19_00(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_1_20(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_2_20(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_3_00(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_4_20(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_5_10(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_6_20(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_7_20(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_8_20(Class<?> klass);
	@Hidden
	@LambdaForm$Hidden
	public static native void special_clinit_9_20(Class<?> klass);
}
