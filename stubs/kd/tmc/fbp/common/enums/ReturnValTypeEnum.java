// Stand-in for the framework library's kinds of value read from a yield curve.
package kd.tmc.fbp.common.enums;

public enum ReturnValTypeEnum {

    furrate
}
