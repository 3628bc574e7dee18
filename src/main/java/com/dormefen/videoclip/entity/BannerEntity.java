package com.dormefen.videoclip.entity;

/**
 * Banner实体类
 */

public class BannerEntity {
}
