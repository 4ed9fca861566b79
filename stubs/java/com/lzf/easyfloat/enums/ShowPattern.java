// Replacement for the EasyFloat library: when a float is shown.
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    ALL_TIME
}
