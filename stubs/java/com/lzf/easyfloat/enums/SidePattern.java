// Replacement for the EasyFloat library: where a float settles.
package com.lzf.easyfloat.enums;

public enum SidePattern {
    RESULT_HORIZONTAL
}
