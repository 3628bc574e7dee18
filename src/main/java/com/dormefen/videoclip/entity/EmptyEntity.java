package com.dormefen.videoclip.entity;

/**
 * 通用空数据Bean
 */
public class EmptyEntity {
}
