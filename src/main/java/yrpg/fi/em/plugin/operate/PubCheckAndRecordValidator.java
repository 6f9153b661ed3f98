package yrpg.fi.em.plugin.operate;

/*
 * 对公报销单的限额校验，与日常报销单字段相同，沿用同一规则
 */
public class PubCheckAndRecordValidator extends CheckAndRecordValidator {
}
