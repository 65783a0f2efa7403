/*
 * Builds and runs the "qcbd_datamigrat" records that drive an upgrade-time copy of
 * quality-inspection data from source tables into target tables. autoCreateData makes one record
 * per listed entity if none exists yet. Each record gets one entry row per field found both in the
 * entity metadata and in a mapped source table, and autoBuildRef links those rows to active
 * table-mapping configs before the record is saved, submitted and audited. repairDatas groups a
 * record's rows by mapping config and fills the main table, its multilingual table and its child
 * tables with insert-select statements. repairDatasVal rebuilds sample, relation and project rows
 * page by page, resuming from a per-billtype FID stored in a system config record, with each page
 * in its own transaction. Both repair paths write a success flag or error text onto every record
 * they load and save the records after the loop.
 */
package kd.qmc.qcbd.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.qmc.qcbd.business.insobj.InspObjectBase;
import kd.qmc.qcbd.business.inspbill.project.CheckProjectCaleFactory;
import kd.qmc.qcbd.business.inspbill.project.ICheckProjectCaleStrategy;
import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;
import kd.qmc.qcbd.common.util.AverageAssignUtil;
import kd.qmc.qcbd.common.util.CacheManagerQmcUtil;
import kd.qmc.qcbd.common.util.DynamicObjPropUtil;
import kd.qmc.qcbd.common.util.DynamicObjUtil;
import kd.qmc.qcbd.common.util.ParameterUtil;
import kd.qmc.qcbd.common.util.UpgradeSqlUtil;

import org.apache.commons.collections.map.HashedMap;

public class DataMigratHelper {

	private DataMigratHelper() {

	}

	/**
	 * Log output goes to InspObjectBase's logger category rather than one named after this class.
	 */
	private static Log logger = LogFactory.getLog(InspObjectBase.class);

	/**
	 * Each value serves as an entity number and also as the number, name and entitynumber of the
	 * migration record created for it, so autoCreateData finds the records again by these same
	 * strings.
	 */
	private static String[] entitys = new String[] {"qcp_inspecapply", "qcp_baddeal", "qcpp_manuinspecapply", "qcpp_manubaddeal"};

	private static final String SYSTEM_TYPE = "qmc-qcbd-business";

	/**
	 * createSingle runs once per listed entity and skips any that already has a record, so
	 * repeated calls create nothing new. The objs slots are filled only for records built on this
	 * call; the rest stay null.
	 */
	public static List<Object> autoCreateData() {
		logger.info("开始自动生成单据");
		int length = entitys.length;
		DynamicObject[] objs = new DynamicObject[length];
		for (int i = 0; i < length; i++) {
			createSingle(objs, i);
		}
		// Returns the primary keys of records whose number is in the list and whose status is "C",
		// ordered by createtime, with at most 1000 keys. A record whose submit or audit did not
		// move it to that status is left out.
		return QueryServiceHelper.queryPrimaryKeys("qcbd_datamigrat", new QFilter("number", "in", entitys)
				.and("status", "=", "C").toArray(), "createtime", 1000);
	}

	private static void createSingle(DynamicObject[] objs, int i) {
		String entity = entitys[i];
		// The existence check matches on number alone, so a record in any status, draft included,
		// stops a new one from being built for that entity.
		boolean exists = QueryServiceHelper.exists("qcbd_datamigrat", new QFilter("number", "=", entity).toArray());
		// 当前单据是否已生成
		if (exists) {
			return;
		}
		logger.info("新增数据迁移单据" + i);
		DynamicObject datamigratObj = BusinessDataServiceHelper.newDynamicObject("qcbd_datamigrat");
		ORM orm = ORM.create();
		// The id is generated before saving so the later submit and audit calls can address the
		// record by the same key.
		Long id = orm.genLongId("qcbd_datamigrat");
		objs[i] = datamigratObj;
		datamigratObj.set("id", id);
		datamigratObj.set("number", entity);
		datamigratObj.set("name", entity);
		datamigratObj.set("entitynumber", entity);
		datamigratObj.set("status", "A");
		datamigratObj.set("enable", "1");
		DynamicObjectCollection colls = datamigratObj.getDynamicObjectCollection("entryentity");
		// getAllEntities covers the header and every entry entity, so entry rows are produced for
		// fields at every level of the bill.
		MainEntityType mBillMainType = MetadataServiceHelper.getDataEntityType(entity);
		Map<String, EntityType> mapEntrys = mBillMainType.getAllEntities();
		for (EntityType entityType : mapEntrys.values()) {
			buildRowData(colls, entityType);
		}
		// 映射配置
		DataMigratHelper.autoBuildRef(datamigratObj);
		// 保存数据
		Object[] saveRet = null;
		// Stays null until the submit call returns; the finally block uses null here to tell that
		// no operation result exists.
		OperationResult operationResult = null;
		String errMsg = "";
		try {
			logger.debug("开始保存单据");
			saveRet = SaveServiceHelper.save(new DynamicObject[] {datamigratObj});
			OperationServiceImpl operationService = new OperationServiceImpl();
			logger.debug("单据保存结果" + saveRet.length);
			logger.debug("开始提交单据");
			// Audit runs only when submit reports success, so one failed record stops at the
			// submitted stage and is not audited.
			operationResult = operationService.localInvokeOperation("submit", "qcbd_datamigrat", new Object[] {id},
					OperateOption.create());
			logger.debug("单据提交结果" + operationResult.isSuccess() + operationResult.getMessage());
			if (operationResult.isSuccess()) {
				// 审核单据
				logger.debug("开始审核单据");
				operationResult = operationService.localInvokeOperation("audit", "qcbd_datamigrat", new Object[] {id},
						OperateOption.create());
				logger.debug("单据审核结果" + operationResult.isSuccess() + operationResult.getMessage());
			}
		} catch (Exception e) {
			// Returning from the catch still runs the finally block, so a failure after a
			// successful save is written back onto the record.
			errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error("单据操作异常" + errMsg);
			return;
		} finally {
			// The failure flag is written only when the first save succeeded and the last stored
			// operation result is missing or unsuccessful. If save itself threw, saveRet is null
			// and nothing is persisted.
			if (null != saveRet && (null == operationResult || !operationResult.isSuccess())) {
				datamigratObj.set("issuncess", Boolean.FALSE);
				// With no operation result the message is only the stack text. Otherwise the
				// operation message comes first, followed by any stack text.
				errMsg = null == operationResult ? errMsg : operationResult.getMessage() + errMsg;
				datamigratObj.set("errdesc_tag", String
						.format(ResManager.loadKDString("%s：数据错误，无法完成修复，自动升级失败。", "DataMigratHelper_0", SYSTEM_TYPE), errMsg));
				SaveServiceHelper.save(new DynamicObject[] {datamigratObj});
			}
		}
	}

	/**
	 * Adds one entry row per property whose column name appears in a source table mapped to this
	 * entity's table, so only fields that can be copied get a row.
	 */
	private static void buildRowData(DynamicObjectCollection colls, EntityType entityType) {
		DataEntityPropertyCollection props = entityType.getProperties();
		String tableName = entityType.getAlias();
		// 当前表字段
		List<String> colNames = DataMigratHelper.toUpperList(DataMigratHelper.getTableCols(tableName));
		// An entity with no table alias contributes no rows.
		if (StringUtils.isBlank(tableName)) {
			return;
		}
		for (IDataEntityProperty prop : props) {
			// The comparison uses the property's alias, which is its column, in upper case; for
			// example alias "fqty" matches a source column "FQTY". DynamicObjPropUtil.validProp
			// must also accept the property.
			String fieldName = entityType.getProperty(prop.getName()).getAlias();
			if (colNames.contains(fieldName.toUpperCase())
					&& DynamicObjPropUtil.validProp(entityType, prop.getName())) {
				DynamicObject coll = colls.addNew();
				setEntryRowData(entityType, prop.getName(), coll);
			}
		}
	}

	/**
	 * Processes each record key in turn, logging and recording per-record errors instead of
	 * stopping. Every loaded record is saved with its outcome at the end, and the method returns
	 * the result of the last record processed.
	 */
	public static UpgradeResult repairDatas(String className, Object[] pkValues) {
		logger.info("开始修复数据");
		UpgradeResult result = new UpgradeResult();
		List<DynamicObject> dataMigratList = new LinkedList<>();
		CacheManagerQmcUtil datarepaireUtil = new CacheManagerQmcUtil("datarepaire");
		// timeout置空
		datarepaireUtil.remove("timeout");
		for (Object pkValue : pkValues) {
			// 逐条处理数据迁移单据
			logger.info("修复配置内码：" + pkValue);
			DynamicObject dataMigratObj = BusinessDataServiceHelper.loadSingle(pkValue, "qcbd_datamigrat");
			String errMsg = "";
			// The record is queued before any work so it is saved with its error text even when
			// processing throws.
			dataMigratList.add(dataMigratObj);
			try {
				DynamicObjectCollection colls = dataMigratObj.getDynamicObjectCollection("entryentity");
				// 根据映射配置分组
				Map<String, List<DynamicObject>> mapDataMigrObj =
						DynamicObjUtil.getOnlyObjMap(colls, new String[] {"reflexcfg"});
				// 表主键配置
				Map<String, String> tablePkConf = DataMigratHelper.getTablePkConf();
				logger.info("开始插入主表");
				// insertMainTab removes the main table's group, and the groups of its type "1"
				// child tables, from mapDataMigrObj. The loop below therefore handles only the
				// remaining groups. result is replaced here, so each record starts from the
				// main-table outcome.
				result = DataMigratHelper.insertMainTab(colls, mapDataMigrObj, tablePkConf, className);
				logger.info("主表插入结束：" + result.isSuccess());
				for (Entry<String, List<DynamicObject>> entry : mapDataMigrObj.entrySet()) {
					logger.info("开始插入其他表");
					List<DynamicObject> dataMigrObjs = entry.getValue();
					if (null == dataMigrObjs || dataMigrObjs.isEmpty()) {
						continue;
					}
					// Every row in a group shares one reflexcfg, so the first row's config stands
					// for the whole group.
					DynamicObject dataMigObj = dataMigrObjs.get(0);
					DynamicObject reflexcfgObj = dataMigObj.getDynamicObject("reflexcfg");
					String targetTable = reflexcfgObj.getString("destabkey");
					String srcTable = reflexcfgObj.getString("number");
					String pkField = tablePkConf.get(targetTable);
					// A missing key is recorded with a false flag. Once the result reports
					// failure, the type switch below is skipped for this group and for every later
					// one.
					if (StringUtils.isEmpty(pkField)) {
						UpgradeSqlUtil.buildResult(result, Boolean.FALSE, String.format(
								ResManager.loadKDString("%s没有配置主键", "DataMigratHelper_1", SYSTEM_TYPE), srcTable));
					}
					List<String> updField = getTabFields(dataMigrObjs);
					String type = reflexcfgObj.getString("type");
					// The map stays empty, so the statements for these groups run without extra
					// row filters.
					Map<String, Object> filters = new HashMap<>(16);
					if (result.isSuccess()) {
						// Type "1" inserts rows joined to a parent table, type "3" batch-updates
						// the target keyed by pkField, and any other type does nothing. A null
						// type throws inside the try and becomes this record's error text.
						switch (type) {
						case "1":
							result = splitByApp(className, tablePkConf, dataMigrObjs, targetTable, srcTable, updField,
									filters);
							break;
						case "3":
							result = UpgradeSqlUtil.batchUpdate(className, updField, srcTable, filters, targetTable,
									pkField);
							break;
						default:
							break;
						}
					}
				}
			} catch (Exception e) {
				errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				logger.error(errMsg);
				UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
			} finally {
				// The flags describe whatever result holds at this point, which is the last step's
				// outcome for this record.
				if (result.isSuccess()) {
					dataMigratObj.set("issuncess", Boolean.TRUE);
					dataMigratObj.set("errdesc_tag", "");
					dataMigratObj.set("errdesc", "");
				} else {
					dataMigratObj.set("issuncess", Boolean.FALSE);
					dataMigratObj.set("errdesc_tag", (result.getErrorInfo() + errMsg));
					String errDesc = result.getErrorInfo() + errMsg;
					// errdesc keeps at most the first 50 characters, while errdesc_tag keeps the
					// full text. For a 120-character message only characters 0 to 49 are stored.
					dataMigratObj.set("errdesc", errDesc.substring(0, Math.min(50, errDesc.length())));
				}
				logger.info("执行结果：" + result.isSuccess() + result.getLog() + result.getErrorInfo());
			}
		}
		logger.info("保存结果：" + dataMigratList.size());
		// The records are saved under TX.notSupported, so this status write does not run inside a
		// transaction the caller may hold.
		try (TXHandle h2 = TX.notSupported()) {
			SaveServiceHelper.save(dataMigratList.toArray(new DynamicObject[dataMigratList.size()]));
		}
		return result;
	}

	/**
	 * 修复实测值数据
	 */
	public static UpgradeResult repairDatasVal(String className, Object[] pkValues) {
		// A single result object serves every record and is never reset. After one record fails,
		// the page loop in repaireSampVal does not start for later records, and they are marked
		// failed with the same error text.
		UpgradeResult result = new UpgradeResult();
		List<DynamicObject> dataMigratList = new LinkedList<>();
		for (Object pkValue : pkValues) {
			logger.info("开始修复实测值数据");
			DynamicObject dataMigratObj = BusinessDataServiceHelper.loadSingle(pkValue, "qcbd_datamigrat");
			String errMsg = "";
			dataMigratList.add(dataMigratObj);
			final CacheHint hint = new CacheHint();
			// Sets the cache timeout to 3,600,000 on the hint shared by every shard cache of this
			// record.
			hint.setTimeout(1000 * 60 * 60);
			CachedDataSet rinsqtyCache = null;
			try {
				// Only records with isexeinspec set do any repair work. Others are marked from the
				// current shared result.
				if (dataMigratObj.getBoolean("isexeinspec")) {
					// 修复实测值
					repaireSampVal(className, dataMigratObj, result, rinsqtyCache, hint);

				}
			} catch (Exception e) {
				errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
				logger.error(errMsg);
				UpgradeSqlUtil.buildResult(result, Boolean.FALSE, errMsg);
			} finally {
				if (result.isSuccess()) {
					dataMigratObj.set("issuncess", Boolean.TRUE);
					dataMigratObj.set("errdesc_tag", "");
					dataMigratObj.set("errdesc", "");
				} else {
					dataMigratObj.set("issuncess", Boolean.FALSE);
					dataMigratObj.set("errdesc_tag", (result.getErrorInfo() + errMsg));
					String errDesc = result.getErrorInfo() + errMsg;
					dataMigratObj.set("errdesc", errDesc.substring(0, Math.min(50, errDesc.length())));
				}
				logger.info("结束修复实测值，结果：" + result.isSuccess() + result.getLog() + result.getErrorInfo());
			}
		}
		logger.info("保存实测值结果：" + dataMigratList.size());
		// Every loaded record is saved in one call after the loop, failed ones included.
		SaveServiceHelper.save(dataMigratList.toArray(new DynamicObject[dataMigratList.size()]));
		return result;
	}

	/**
	 * Pages through the old main table's FIDs for the record's bill type. For each page it
	 * rebuilds sample data per shard of entries, using the given className for SQL and a cache
	 * hint for the shard row caches. Every page advances a stored resume point so later calls
	 * continue where this one stopped.
	 */
	private static void repaireSampVal(String className, DynamicObject dataMigratObj, UpgradeResult result,
			CachedDataSet rinsqtyCache, CacheHint hint) {
		/*
		 * 1、查询线上业务数据结果，按照billypeid
		 * 2、数据迁移的主表
		 * 3、获取表关系， 4、查询配置信息 5、迭代查询数据 6、查询所有物料 7、查询所有物料关联项目
		 */
		String entity = dataMigratObj.getString("entitynumber.number");
		// 获取单据类型
		DynamicObject billtype = dataMigratObj.getDynamicObject("billtype");
		// Thrown exceptions here reach the catch in repairDatasVal, which records them as the
		// record's error.
		if (null == billtype) {
			throw new KDException(new ErrorCode("9998", "billtype empty exception"));
		}
		String billtypeid = billtype.getPkValue().toString();
		// 映射关系查询
		QFilter reflexFilter = new QFilter("status", "=", "C").and("enable", "=", "1").and("billtypeid", "=", billtypeid);
		DynamicObjectCollection reflexCollection =
				QueryServiceHelper.query("qcbd_tablereflexcfg", "number, destabkey", reflexFilter.toArray());
		if (CollectionUtils.isEmpty(reflexCollection)) {
			throw new KDException(new ErrorCode("9997", "reflex no match exception"));
		}
		String mainOldTable = reflexCollection.get(0).getString("number");
		// The map must hold "oncenumberbill" and "oncenumberentry" as integer text, since both are
		// parsed later to size pages, shards and slices.
		Map<String, String> repairedataCfgMap = ParameterUtil.getQmcSystemPropMap("repairedatacfg");
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entity);
		String mainTableName = mainEntityType.getAlias();
		String appId = mainEntityType.getAppId();
		// The inspection-entry table name is built from the app id; for app "qcp" it is
		// "t_qcp_inspentry".
		String matTable = "t_" + appId + "_inspentry";
		int i = 0;
		Boolean isFinish = false;
		ORMImpl impl = new ORMImpl();
		// Each page runs in its own new transaction, so pages already committed stay saved if a
		// later page fails; no page is read once the result has failed, so the resume point stays.
		while (!isFinish && result.isSuccess()) {
			// 分页序号
			i++;
			logger.info("billval row index" + i);
			// 开启新事务
			try (TXHandle h1 = TX.requiresNew();) {
				// 配置单中取最大值
				Long beginIndex = 0L;
				// This system config record keeps, in its entry rows, the highest FID already
				// processed for each bill type.
				DynamicObject dataRepaireCfg = BusinessDataServiceHelper.loadSingle(1552809990937469952L, "qcbd_sysconfig");
				// 业务上存放最大的物理下标 按分录
				DynamicObjectCollection entryentity = dataRepaireCfg.getDynamicObjectCollection("entryentity");
				// The resume point is the row whose attrkey equals the bill type id, ignoring
				// case, parsed as a long. On the first run no row exists, so one is added and
				// beginIndex stays 0.
				Optional<DynamicObject> optional = entryentity.stream().filter(x -> billtypeid.equalsIgnoreCase(x.getString("attrkey"))).findAny();
				if (optional.isPresent()) {
					String lastIndex = optional.get().getString("attrvalue");
					beginIndex = Long.parseLong(lastIndex);
				} else {
					DynamicObject indexEntry = entryentity.addNew();
					indexEntry.set("attrkey", billtypeid);
				}
				// 补量单据取指定几张单据
				String testbillnos = dataMigratObj.getString("testbillnos");
				DataSet fidDs;
				// Without test bill numbers, each page takes FIDs above the resume point for this
				// bill type in ascending order, capped at oncenumberbill rows. For example,
				// beginIndex 1000 with oncenumberbill 200 reads the next 200 FIDs above 1000.
				if (StringUtils.isBlank(testbillnos)) {
					// 查询billtype主表fid， 按主键fid正序排序， 取配置单据数
					StringBuilder sb = new StringBuilder();
					sb.append("SELECT FID FROM ");
					sb.append(mainOldTable);
					// 条件1值beginIndex， 条件2值billtypeid
					sb.append(" WHERE FID > ");
					sb.append(beginIndex);
					sb.append(" AND FBILLTYPE = ");
					sb.append(billtypeid);
					sb.append(" ORDER BY FID");
					fidDs = getLimitFids(className, repairedataCfgMap, sb);
				} else {
					// 只执行一次
					isFinish = true;
					String[] split = testbillnos.split(",");
					StringBuilder filter = new StringBuilder(" where fbillno in(");
					for (String s : split) {
						// Each comma-separated number is quoted with its single quotes doubled;
						// "A1,B'2" becomes where fbillno in('A1','B''2').
						filter.append("'").append(s.replace("'", "''")).append("',");
					}
					filter.deleteCharAt(filter.length() - 1);
					filter.append(")");
					fidDs = UpgradeSqlUtil.queryDataSet(className, "fid", mainTableName, filter.toString());
				}
				DynamicObjectCollection objs = getDyoByDataSet(impl, fidDs);
				// The dataset is closed right after it is copied into objs, which no longer
				// depends on it.
				fidDs.close();
				// 当前分页无数据则结束
				if (objs.isEmpty()) {
					// An empty page means no FIDs remain above the resume point, which ends the
					// loop for this record.
					break;
				}
				if (StringUtils.isBlank(testbillnos)) {
					// The FIDs are in ascending order, so the last row holds the page's highest
					// FID. It is saved as the new resume point inside this page's transaction. A
					// matching entry row always exists here, either found or added above.
					Long maxFid = objs.get(objs.size() - 1).getLong("fid");
					entryentity.stream().filter(x -> billtypeid.equalsIgnoreCase(x.getString("attrkey"))).findFirst().get()
							.set("attrvalue", String.valueOf(maxFid));
					SaveServiceHelper.save(new DynamicObject[] {dataRepaireCfg});
				}
				// The page is split by AverageAssignUtil, using oncenumberbill as the size
				// argument. That same value also caps the page.
				List<List<DynamicObject>> assignShardList = AverageAssignUtil.getAssignListByMaxSize(
						objs.stream().collect(Collectors.toList()), Integer.parseInt(repairedataCfgMap.get("oncenumberbill")));
				if (result.isSuccess()) {
					// The fuquuid backfill runs only on the first page of each record.
					if (i == 1) {
						updateUquuid(appId);
					}
					for (List<DynamicObject> dyos : assignShardList) {
						try {
							Set<Long> fids =
									dyos.stream().map(o -> o.getLong("fid")).collect(Collectors.toSet());
							// Fetches the entry id and inspection quantity of every inspection
							// entry under this shard's bills. Both the delete and the rebuild
							// below work from this list.
							DataSet rinsqtyRows = UpgradeSqlUtil.queryDataSet(className, "fentryid,frinsqty", matTable,
									" where fid in(" + getStringBySet(fids) + ")");
							rinsqtyCache = rinsqtyRows.cache(hint);
							// 删除样本关系和子实测值
							deleteOld(appId, rinsqtyCache);
							UpgradeResult shardResult = repairSampleCol(className, rinsqtyCache, appId, matTable,
									Integer.parseInt(repairedataCfgMap.get("oncenumberentry")));
							// The shared result stays successful only when it already was and this
							// shard also succeeded. The shard's error text is carried over.
							UpgradeSqlUtil.buildResult(result, result.isSuccess() && shardResult.isSuccess(), shardResult.getErrorInfo());

						} finally {
							// A failed shard marks the whole page transaction for rollback. The
							// cache is closed and cleared so the next shard opens its own.
							if (!result.isSuccess()) {
								h1.markRollback();
							}
							// A shard whose query threw has no cache of its own to close.
							if (null != rinsqtyCache) {
								rinsqtyCache.close();
								rinsqtyCache = null;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception from the page is rethrown with code 9996 and its stack text,
				// ending the loop for this record.
				throw new KDException(new ErrorCode("9996", ExceptionUtils.getExceptionStackTraceMessage(e)));
			}
		}
	}

	/**
	 * Removes every sample, relation and multilingual inspection-entry row for the entries in the
	 * cache, using one SQL string of three semicolon-separated deletes.
	 */
	private static void deleteOld(String appId, CachedDataSet rinsqtyCache) {
		DBRoute dbRoute = new DBRoute("qmc");
		// Entry ids are deduplicated before joining. With no rows the joined text is empty and
		// nothing is deleted.
		String fentryIds = getStringBySet(rinsqtyCache.getList(0, rinsqtyCache.getRowCount()).stream().map(o -> o.getLong("fentryid"))
				.collect(Collectors.toSet()));
		if (StringUtils.isEmpty(fentryIds)) {
			return;
		}
		StringBuilder deleteSql = new StringBuilder("delete from t_");
		deleteSql.append(appId).append("_inspsubressamp").append(" where fentryid in(").append(fentryIds).append(");");
		deleteSql.append("delete from t_");
		deleteSql.append(appId).append("_inspsubresrela").append(" where fentryid in(").append(fentryIds).append(");");
		deleteSql.append("delete from t_");
		deleteSql.append(appId).append("_inspentry_l").append(" where fentryid in(").append(fentryIds).append(");");
		DB.execute(dbRoute, deleteSql.toString(), null);
	}

	private static void updateUquuid(String appId) {
		DBRoute dbRoute = new DBRoute("qmc");
		// Rows whose fuquuid holds a single space take their fdetailid as the UUID. The update
		// applies to the whole table, not just this bill type.
		String updateProjUuid = "update t_" + appId + "_inspsubresproj set fuquuid = fdetailid where fuquuid = ' '";
		DB.execute(dbRoute, updateProjUuid, null);
	}

	/**
	 * Handles type "1" groups that are not children of the main table. The group's first row must
	 * name a parent table, and that parent must have a configured key; otherwise a failed result
	 * is returned without touching data.
	 */
	private static UpgradeResult splitByApp(String className, Map<String, String> tablePkConf,
			List<DynamicObject> dataMigObjs, String targetTable, String srcTable, List<String> updField,
			Map<String, Object> filters) {
		UpgradeResult result = new UpgradeResult();
		String parentTab = dataMigObjs.get(0).getString("parentdestable");
		if (StringUtils.isEmpty(parentTab)) {
			result = UpgradeSqlUtil.buildResult(result, Boolean.FALSE, String.format(
					ResManager.loadKDString("%s没有父表无法进行关联插入。", "DataMigratHelper_2", SYSTEM_TYPE), srcTable));
			return result;
		}
		String parentPk = tablePkConf.get(parentTab);
		if (StringUtils.isEmpty(parentPk)) {
			UpgradeSqlUtil.buildResult(result, Boolean.FALSE,
					String.format(ResManager.loadKDString("%s没有配置主键。", "DataMigratHelper_3", SYSTEM_TYPE), parentTab));
			return result;
		}
		String targetPk = tablePkConf.get(targetTable);
		// The copy is joined to the parent table on its key, and on success the multilingual
		// columns follow.
		result = UpgradeSqlUtil.insertSelect(className, srcTable, targetTable, targetPk, updField, parentTab, parentPk,
				filters);
		if (result.isSuccess()) {
			result = multilingualTabDel(className, tablePkConf, dataMigObjs, targetTable, srcTable, filters, result,
					targetPk);
		}
		return result;
	}

	/**
	 * Copies only the group's fields flagged ismutilan, along with fpkid and flocaleid, from the
	 * source "_L" table to the target "_L" table; "t_x_entry" maps to "t_x_entry_L". With no such
	 * fields the incoming result is returned unchanged.
	 */
	private static UpgradeResult multilingualTabDel(String className, Map<String, String> tablePkConf,
			List<DynamicObject> dataMigObjs, String targetTable, String srcTable, Map<String, Object> filters,
			UpgradeResult result, String targetPk) {
		// 多语言字段
		List<String> updField = getTabFields(
				dataMigObjs.stream().filter(x -> x.getBoolean("ismutilan")).collect(Collectors.toList()));
		if (updField.size() > 0) {
			updField.add("fpkid");
			updField.add("flocaleid");
			// The key of the multilingual table comes from the key config under the "_L" name and
			// falls back to "fpkid".
			String pkName = tablePkConf.get(targetTable + "_L");
			if (StringUtils.isEmpty(pkName)) {
				pkName = "fpkid";
			}
			result = UpgradeSqlUtil.insertSelect(className, srcTable + "_L", targetTable + "_L", pkName, updField,
					targetTable, targetPk, filters);
		}
		return result;
	}

	/**
	 * Copies the main table, then its multilingual table, then its type "1" child tables, stopping
	 * at the first failure. Every group it handles is removed from mapDataMigrObj.
	 */
	private static UpgradeResult insertMainTab(DynamicObjectCollection colls,
			Map<String, List<DynamicObject>> mapDataMigrObj, Map<String, String> tablePkConf, String className) {
		UpgradeResult result = new UpgradeResult();
		if (CollectionUtils.isEmpty(colls)) {
			return result;
		}
		// The main table is the first row with no parent table. If no row qualifies, get throws,
		// and the caller records the exception as the record's error.
		DynamicObject mainTabRow = colls.stream()
				.filter(x -> StringUtils.isEmpty(x.getString("parentdestable"))).findFirst().get();
		if (null == mainTabRow) {
			return result;
		}
		DynamicObject mainTabReflexCfg = mainTabRow.getDynamicObject("reflexcfg");
		// 主表字段配置
		List<DynamicObject> mainTabFields = mapDataMigrObj.remove(mainTabReflexCfg.getPkValue().toString());
		String mainTarget = mainTabReflexCfg.getString("destabkey");
		String mainSrc = mainTabReflexCfg.getString("number");
		Map<String, Object> filters = new HashMap<>(16);
		// 填充单据类型过滤源表
		String billTypeId = mainTabReflexCfg.getString("billtypeid");
		// The source rows are filtered by fbilltype, so a config without a bill type is rejected
		// before any insert.
		if (StringUtils.isBlank(billTypeId)) {
			UpgradeSqlUtil.buildResult(result, Boolean.FALSE,
					String.format(ResManager.loadKDString("%s没有配置映射单据类型。", "DataMigratHelper_5", SYSTEM_TYPE), mainTarget));
			return result;
		}
		Long billTypeIdL = mainTabReflexCfg.getLong("billtypeid");
		filters.put("fbilltype", billTypeIdL);
		List<String> updField = getTabFields(mainTabFields);
		String mainTargetPk = tablePkConf.get(mainTarget);
		result = UpgradeSqlUtil.insertSelect(className, mainSrc, mainTarget, mainTargetPk, updField, null, null,
				filters);
		if (result.isSuccess()) {
			// The filter is cleared so the multilingual and child copies run unfiltered; they are
			// tied to the main table through its key instead.
			filters.clear();
			// 多语言字段 （插入多语言数据）
			result = multilingualTabDel(className, tablePkConf, mainTabFields, mainTarget, mainSrc, filters, result,
					mainTargetPk);
			// 插入从表
			if (result.isSuccess()) {
				// Children are configs of type "1" whose rows name the main target as parent. The
				// set holds each config once, even when many field rows point to it.
				Set<DynamicObject> cfgs = colls.stream().filter(
						x -> mainTarget.equals(x.getString("parentdestable")) && "1".equals(x.getDynamicObject("reflexcfg").getString("type")))
						.map(x -> x.getDynamicObject("reflexcfg")).collect(Collectors.toSet());
				for (DynamicObject cfg : cfgs) {
					List<DynamicObject> entryFields = mapDataMigrObj.remove(cfg.getPkValue().toString());
					List<String> entryFieldList = getTabFields(entryFields);
					String destTab = cfg.getString("destabkey");
					// 子表主键字段
					String destTabPk = String.valueOf(tablePkConf.get(destTab));
					// 插入从表数据
					result = UpgradeSqlUtil.insertSelect(className, cfg.getString("number"), destTab, destTabPk,
							entryFieldList, mainTarget, mainTargetPk, filters);
					if (!result.isSuccess()) {
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取被修改的字段集合
	 *
	 * @param mainTabFields 字段配置行集合
	 */
	private static List<String> getTabFields(List<DynamicObject> mainTabFields) {
		// Returns the distinct desfield values of the rows, in the set's iteration order.
		Set<String> fieldSet = DynamicObjUtil.getFieldSetStr(mainTabFields, "desfield");
		List<String> updField = new ArrayList<String>(fieldSet);
		return updField;
	}

	/**
	 * 获取主键配置
	 */
	private static Map<String, String> getTablePkConf() {
		// Maps each audited key config's table to its key column. Collectors.toMap throws when two
		// configs share a table key.
		DynamicObjectCollection configs = QueryServiceHelper.query("qcbd_tablepkconf", "number, billentity.tabkey",
				new QFilter("status", "=", "C").toArray());
		return configs.stream()
				.collect(Collectors.toMap(x -> x.getString("billentity.tabkey"), x -> x.getString("number")));
	}

	/**
	 * 设置分录数据
	 */
	private static void setEntryRowData(EntityType entityType, String fieldID, DynamicObject coll) {

		// Fills one migration row for one property. The target table gets the property's
		// table-group suffix, and the source table stays blank until autoBuildRef fills it.
		String tableName = entityType.getAlias();
		// 属性字段
		DynamicProperty property = entityType.getProperty(fieldID);
		if (property == null || StringUtils.isBlank(tableName)) {
			return;
		}

		String groupName = property.getTableGroup();
		String fieldName = property.getAlias();
		if (StringUtils.isNotBlank(groupName)) {
			// A grouped field lives in a split table; table "t_qcp_x" with group "a" becomes
			// "t_qcp_x_a", and "a" is also stored in expfix.
			tableName = tableName + "_" + groupName;
			coll.set("expfix", groupName);
		}
		String fieldCap = DynamicObjPropUtil.getPropCap(property);
		// 目标表
		coll.set("destable", tableName);
		// 目标字段
		coll.set("desfield", fieldName);
		coll.set("srctable", "");
		coll.set("srcfield", fieldName);
		coll.set("srcfieldtagname", fieldCap);
		coll.set("srcfieldtag", property.getName());
		IDataEntityType parentProp = null;
		// The property's parent is the entity that owns it, and that entity's parent gives the
		// parent table. Header fields get no parent table, which insertMainTab treats as the main
		// table.
		if (property.getParent() != null) {
			parentProp = property.getParent().getParent();
		}
		if (parentProp != null) {
			coll.set("parentdestable", parentProp.getAlias());
		}
		if (property instanceof MuliLangTextProp) {
			coll.set("ismutilan", true);
		}
	}

	/**
	 * 初始化映射关系
	 *
	 * @param dataEntity 数据迁移单据
	 */
	public static void autoBuildRef(DynamicObject dataEntity) {
		// Rows with no matching config keep an empty srctable and no reflexcfg.
		DynamicObjectCollection colls = dataEntity.getDynamicObjectCollection("entryentity");
		DynamicObject[] reflexCfgs = getTableReflexCfg(colls);
		for (DynamicObject coll : colls) {
			DynamicObject reflexCfg = getReflexCfg(reflexCfgs, coll);
			if (null != reflexCfg) {
				coll.set("reflexcfg", reflexCfg.getLong("id"));
				coll.set("srctable", reflexCfg.getString("number"));
			}
		}
	}

	/**
	 * 获取配置表
	 */
	private static DynamicObject[] getTableReflexCfg(DynamicObjectCollection fieldColls) {
		// Rows without a destination table are left out of the config query.
		Set<String> destTabs = fieldColls.stream().filter(x -> null != x.getString("destable"))
				.map(x -> x.getString("destable")).collect(Collectors.toSet());
		QFilter qfilters = new QFilter("destabkey", "in", destTabs);
		qfilters.and("status", "=", "C");
		return BusinessDataServiceHelper.load("qcbd_tablereflexcfg",
				"id, number, destabkey, type, billentity.fieldkey", qfilters.toArray());
	}

	/**
	 * 获取具体的配置行
	 */
	private static DynamicObject getReflexCfg(DynamicObject[] reflexCfgs, DynamicObject coll) {
		// Matching takes two passes. First it looks for a config for the same table that lists
		// this field's key in its billentity rows. Failing that, it takes the first config for the
		// table whose type is not "3", so type "3" configs match only through an explicit field
		// listing.
		String tabKey = coll.getString("destable");
		String fieldKey = coll.getString("srcfieldtag");
		for (DynamicObject reflexCfg : reflexCfgs) {
			DynamicObjectCollection billentitys = reflexCfg.getDynamicObjectCollection("billentity");
			// 按照字段标识存在还是根据表优先级匹配
			if (tabKey.equals(reflexCfg.getString("destabkey")) && !billentitys.isEmpty() && billentitys.stream()
					.filter(x -> fieldKey.equals(x.getString("fieldkey"))).findAny().isPresent()) {
				return reflexCfg;
			}
		}
		for (DynamicObject reflexCfg : reflexCfgs) {
			if (tabKey.equals(reflexCfg.getString("destabkey"))) {// 通过表来匹配
				if (!"3".equals(reflexCfg.getString("type"))) {// 排除表级特殊处理
					return reflexCfg;
				}
			}
		}
		return null;
	}

	/**
	 * 获取目标表所映射源表的字段
	 *
	 * @param targetTab 目标表
	 */
	public static List<String> getTableCols(String targetTab) {
		// Collects the columns of every source table mapped to targetTab by an active config. A
		// column shared by two source tables appears twice.
		List<String> retList = new LinkedList<>();
		DBRoute dbRoute = new DBRoute("qmc");
		DynamicObjectCollection numbers = QueryServiceHelper.query("qcbd_tablereflexcfg", "number",
				new QFilter("destabkey", "=", targetTab).and("status", "=", "C").toArray());
		for (DynamicObject numberObj : numbers) {
			buildCols(retList, dbRoute, numberObj);
		}
		return retList;
	}

	private static void buildCols(List<String> retList, DBRoute dbRoute, DynamicObject numberObj) {
		String srcTab = numberObj.getString("number");
		retList.addAll(DB.getColumnNames(dbRoute, srcTab));
	}

	/**
	 * 字段集合转大写
	 */
	public static List<String> toUpperList(List<String> colNames) {
		List<String> retList = new LinkedList<>();
		for (String colName : colNames) {
			retList.add(colName.toUpperCase());
		}
		return retList;
	}

	/**
	 * Rebuilds sample data in slices of oncenumberentry cached entry rows. Slice i covers rows n*i
	 * up to n*(i+1); with n = 500, slice 0 is rows 0 to 499. Each slice runs relation and sample
	 * inserts, a project update, a display fix and multilingual inserts, stopping at the first
	 * failure.
	 */
	private static UpgradeResult repairSampleCol(String className, CachedDataSet rinsqtyCache, String appId,
			String matTable, int oncenumberentry) {
		UpgradeResult result = new UpgradeResult();
		DBRoute dbRoute = new DBRoute("qmc");
		ORMImpl impl = new ORMImpl();
		// 字段前缀
		String fieldPre = "ftext";
		Map<Object, DynamicObject> matchFlagMap =
				BusinessDataServiceHelper.loadFromCache("qcbd_matchflag", "id,number", null);
		CacheManagerQmcUtil datarepaireUtil = new CacheManagerQmcUtil("datarepaire");
		int i = 0;
		while (result.isSuccess() && rinsqtyCache.iterator(oncenumberentry * i, oncenumberentry * (i + 1)).hasNext()) {
			// Another process can set this cache key to "true" to abort the run between slices.
			if ("true".equalsIgnoreCase(datarepaireUtil.get("timeout"))) {
				throw new KDException(new ErrorCode("9999", "qmc custome time out error"));
			}
			List<Row> matDyos = rinsqtyCache.getList(oncenumberentry * i, oncenumberentry);
			Set<Long> fentryids =
					matDyos.stream().map(o -> o.getLong("fentryid")).collect(Collectors.toSet());
			String fentryIdsIn = getStringBySet(fentryids);
			// 查询检验结果与子实测值
			DataSet insResultRows = UpgradeSqlUtil.queryDataSet(className,
					"a.fentryid,a.fdetailid,a.fseq,a.finspectioncontent,a.fnormtype,a.fcomparison,a.fspecvalue,a.ftopvalue,a.fdownvalue,b.fuquuid",
					"t_qcp_inspsubentity a inner join t_" + appId + "_inspsubresproj b",
					" on a.fdetailid = b.fdetailid where a.fentryid in (" + fentryIdsIn + ")");

			DynamicObjectCollection insResultDyos =
					getInsResultDyos(impl, insResultRows);
			// 检验结果detailid映射
			Map<Long, DynamicObject> insResultDyosDetailIdMap =
					insResultDyos.stream().collect(Collectors.toMap(item -> item.getLong("fdetailid"), item -> item, (a, b) -> a));
			// 检验结果entryid映射
			Map<Long, List<DynamicObject>> insResultDyosEntryIdMap =
					insResultDyos.stream().collect(Collectors.groupingBy(item -> item.getLong("fentryid")));
			insResultRows.close();
			// 计划物料关联子实测值分批次查询
			Map<Integer, Map<Long, List<DynamicObject>>> sampleSplitMap =
					querySplitDatasetMap(className, fieldPre, " where fentryid in (" + fentryIdsIn + ")");
			// 补录样本和样本关系结果
			logger.info("开始修复样本和样本关系表");
			result = insertInsResultRelAndSam(fieldPre, matDyos,
					insResultDyosDetailIdMap, insResultDyosEntryIdMap,sampleSplitMap, matchFlagMap, className, appId);
			if (!result.isSuccess()) {
				break;
			}
			logger.info("修复样本和样本关系表结果：" + result.isSuccess() + result.getLog() + result.getErrorInfo());
			// 补录项目表
			logger.info("开始修复项目表");
			result = updateInsResultPro(matDyos, insResultDyos, className, appId);
			if (!result.isSuccess()) {
				break;
			}
			logger.info("修复项目表：" + result.isSuccess() + result.getLog() + result.getErrorInfo());
			// The slice counter advances only after both inserts succeed; any failed step ends the
			// loop, so a failed slice is never followed by the next.
			i++;
			String sqlEnd = ");";
			// 修复展示方式
			if (result.isSuccess()) {
				logger.info("开始修复展示方式");
				StringBuilder updateMatEntrySql =  new StringBuilder("update ");
				// Blank display types become '0', and fsubcomment is copied from
				// t_qcp_decisubentity for entries that have a row there.
				updateMatEntrySql.append(matTable)
						.append(" set fshowtype = '0' where fshowtype = ' ' and fentryid in(")
						.append(fentryIdsIn).append(sqlEnd);
				updateMatEntrySql.append("update ").append(matTable).append(" a")
						.append(" set fsubcomment = (select b.fsubcomment from t_qcp_decisubentity b where b.fentryid = a.fentryid)")
						.append(" where exists (select 1 from t_qcp_decisubentity b where b.fentryid = a.fentryid) and fentryid in(")
						.append(fentryIdsIn).append(sqlEnd);
				result = UpgradeSqlUtil.excuteSqlNoTransaction(updateMatEntrySql.toString() , dbRoute, null);
				logger.info("修复展示方式：" + result.isSuccess() + result.getLog() + result.getErrorInfo());
			}
			// 补录物料分录多语言
			if (result.isSuccess()) {
				// Copies the multilingual fsubcomment rows from t_qcp_decisubentity_l into the
				// entry's "_l" table, matched through fdetailid.
				StringBuilder insertMatMulTable =  new StringBuilder("insert into ").append(matTable)
						.append("_l (fpkid,fentryid,flocaleid,fsubcomment)")
						.append("select a.fpkid,b.fentryid,a.flocaleid,a.fsubcomment from t_qcp_decisubentity_l a left join t_qcp_decisubentity b on a.fdetailid = b.fdetailid ")
						.append("where b.fentryid in (").append(fentryIdsIn).append(sqlEnd);
				result = UpgradeSqlUtil.excuteSqlNoTransaction(
						insertMatMulTable.toString(), dbRoute, null);
			}
		}
		return result;
	}

	/**
	 * Returns the set's text form with the brackets removed, so {1, 2} gives "1, 2". An empty or
	 * null set gives "".
	 */
	private static String getStringBySet(Set<Long> fentryids) {
		String str = "";
		if(!CollectionUtils.isEmpty(fentryids)) {
			str = StringUtils
					.join(new Object[] {fentryids}).replace("[", "").replace("]", "");
		}
		return str;
	}

	private static Map<Integer, Map<Long, List<DynamicObject>>> querySplitDatasetMap(
			String className, String fieldPre,
			String filter) {
		// Keys 1 to 6 name the six split sample tables, t_qcp_inspsubentity_a to
		// t_qcp_inspsubentity_f.
		Map<Integer, String> map = new HashedMap(6);
		map.put(1, "a");
		map.put(2, "b");
		map.put(3, "c");
		map.put(4, "d");
		map.put(5, "e");
		map.put(6, "f");
		ORMImpl impl = new ORMImpl();
		Map<Integer, DynamicObjectCollection>  sampleSetMap = new HashedMap(6);
		for (Entry<Integer, String> entry: map.entrySet()) {
			StringBuilder selectFieldsBuild = new StringBuilder("fentryid,fdetailid,");
			Integer key = entry.getKey();
			String value = entry.getValue();

			// Key k reads columns 50k-49 through 50k; key 2 reads ftext51 to ftext100 from the
			// "_b" table, making 300 sample columns over the six tables.
			for (int i = 1 + 50 * (key - 1); i <= 50 * key; i++) {
				selectFieldsBuild.append(fieldPre).append(i).append(",");
			}
			String selectFields = selectFieldsBuild.deleteCharAt(selectFieldsBuild.length() - 1).toString();
			DataSet sampleRows = UpgradeSqlUtil.queryDataSet(className, selectFields, "t_qcp_inspsubentity_" + value, filter);
			sampleSetMap.put(key, getDyoByDataSet(impl, sampleRows));
			sampleRows.close();
		}
		// 子实测结果按fentryid分组
		Map<Integer, Map<Long, List<DynamicObject>>> sampleResultGroupMap = new HashMap<>(6);
		for (Entry<Integer, DynamicObjectCollection> entry : sampleSetMap.entrySet()) {
			DynamicObjectCollection dynamicObjects = entry.getValue();
			Map<Long, List<DynamicObject>> fentryIdMap = dynamicObjects.stream().collect(Collectors.groupingBy(o -> o.getLong("fentryid")));
			sampleResultGroupMap.put(entry.getKey(), fentryIdMap);
		}

		return sampleResultGroupMap;
	}

	/**
	 * Builds batch parameters for relation rows and sample rows for every entry in the slice.
	 * Relations are inserted first, and samples are inserted only if that insert succeeded or had
	 * nothing to write. New ids come from one pool shared by the whole slice.
	 */
	private static UpgradeResult insertInsResultRelAndSam(String fieldPre, List<Row> matDyos,
			Map<Long, DynamicObject> insResultDetailIdDyosMap, Map<Long, List<DynamicObject>> insResultDyosEntryIdMap,
			Map<Integer, Map<Long, List<DynamicObject>>> sampleSetMap, Map<Object, DynamicObject> matchFlagMap,
			String className, String appId) {
		ORM orm = ORM.create();
		DBRoute dbRoute = new DBRoute("qmc");
		String entityTableRela = "t_" + appId + "_inspsubresrela";
		String entityTableSamp = "t_" + appId + "_inspsubressamp";
		String insertRelSql =
				"insert into " + entityTableRela
						+ "(fentryid,fdetailid,fseq,fexmapleid,fvaldeter,fvalratstr,fprojuuid,fsamp_seq,fjudge) values (?,?,?,?,?,?,?,?,?)";
		List<Object[]> relParamList = new LinkedList<>();
		String insertSamSql = "insert into " + entityTableSamp
				+ "(fentryid,fdetailid,fseq,fsamplenumid,fsamplenum,fsampckval,fsampleres) values (?,?,?,?,?,?,?)";
		List<Object[]> samParamList = new LinkedList<>();
		int matSize = matDyos.size();
		List<Long> allGuidId_qcpinspbill = new ArrayList<>(16);
		// 循环构造参数
		for (int m = 0; m < matSize; m++) {
			Row matRow = matDyos.get(m);
			// 检验数量
			int rinsQty = matRow.getInteger("frinsqty");
			long entryId = matRow.getLong("fentryid");
			for (int i = 1; i <= rinsQty; i++) {
				List<Object> samRowParam = new LinkedList<>();
				// Samples beyond 300 are skipped because the split tables hold only 300 value
				// columns.
				if (i > 300) {
					break;
				}
				// 映射key从1开始
				List<DynamicObject> insResultSplitList =
						i % 50 == 0 ? sampleSetMap.get(i / 50)
								.get(entryId) : sampleSetMap.get(i / 50 + 1).get(entryId);
				// One sample id is drawn per sample, and all relation rows and the sample row of
				// that sample share it.
				long exmapleId = getGuidID(allGuidId_qcpinspbill, orm);
				if (Objects.nonNull(insResultSplitList)) {
					for (DynamicObject insResultSplitDyo : insResultSplitList) {
						List<Object> relRowParam = new LinkedList<>();
						buildInsResultRel(fieldPre, insResultDetailIdDyosMap, insResultSplitDyo, entryId,
								relRowParam, i, exmapleId, matchFlagMap, allGuidId_qcpinspbill);
						if (!relRowParam.isEmpty()) {
							relParamList.add(relRowParam.toArray());
						}
					}
				}
				int rowCount = Objects.isNull(insResultSplitList) ? 0 : insResultSplitList.size();
				if (rowCount > 0) {
					// A sample row is written only when the bucket holds rows for this entry, and
					// its detail id is a fresh id from the pool.
					buildInsResultSam(fieldPre, insResultDyosEntryIdMap, insResultSplitList, entryId, samRowParam, i,
							exmapleId, rowCount, getGuidID(allGuidId_qcpinspbill, orm));
					samParamList.add(samRowParam.toArray());

				}
			}

		}
		UpgradeResult result = new UpgradeResult();
		if (!CollectionUtils.isEmpty(relParamList)) {
			result = UpgradeSqlUtil.excuteSqlBatchNoTransaction(insertRelSql, dbRoute,
					relParamList);
		}
		if (result.isSuccess() && !CollectionUtils.isEmpty(samParamList)) {
			result = UpgradeSqlUtil.excuteSqlBatchNoTransaction(insertSamSql, dbRoute,
					samParamList);
		}
		return result;
	}

	/**
	 * Builds the seven sample-row parameters in the column order of insertSamSql. The sample
	 * result is "Y" when the value of the entry's sample-inspection-result item at column i equals
	 * the localized qualified text, "N" for any other value, and "" when no such item or split row
	 * exists.
	 */
	private static void buildInsResultSam(String fieldPre,
			Map<Long, List<DynamicObject>> insResultDyosEntryIdMap, List<DynamicObject> insResultSplitDyos,
			long entryId, List<Object> samRowParam, int i, long exmapleId, int proNum, long detailId) {
		// 从表样本检验结果
		List<DynamicObject> projDyos = insResultDyosEntryIdMap.get(entryId);
		String insResult = "";
		if (!CollectionUtils.isEmpty(projDyos)) {
			Optional<DynamicObject> insResultRow = projDyos.stream().filter(o -> ResManager
					.loadKDString("样本检验结果", "DataMigratHelper_6", SYSTEM_TYPE).equals(o.get("finspectioncontent"))).findFirst();
			if (insResultRow.isPresent()) {
				long fdetailid  = insResultRow.get().getLong("fdetailid");
				Optional<DynamicObject> insResultSplitRow = insResultSplitDyos.stream()
						.filter(o -> o.getLong("fdetailid") == fdetailid).findFirst();
				// 判断是否合格
				if (insResultSplitRow.isPresent()) {
					insResult = StringUtils.equals(
							ResManager.loadKDString("合格", "DataMigratHelper_7", SYSTEM_TYPE), insResultSplitRow.get()
									.getString(fieldPre + i)) ? "Y" : "N";
				}
			}
		}
		samRowParam.add(entryId);
		samRowParam.add(detailId);
		samRowParam.add(i);
		samRowParam.add(exmapleId);
		samRowParam.add(i);
		// fsampckval is the bucket's row count minus one, with zero kept as 0; four rows give 3.
		samRowParam.add(proNum == 0 ? 0 : proNum - 1);
		samRowParam.add(insResult);
	}

	/**
	 * Builds the nine relation parameters in the column order of insertRelSql. Nothing is added
	 * when the split row has no project row, or when the project is the sample-inspection-result
	 * item.
	 */
	private static void buildInsResultRel(String fieldPre, Map<Long, DynamicObject> insResultDyosMap, DynamicObject insResultSplitDyo,
			long entryId, List<Object> relRowParam, int i, long exmapleId, Map<Object, DynamicObject> matchFlagMap,
			List<Long> allGuidId_qcpinspbill) {
		long detailId = insResultSplitDyo.getLong("fdetailid");
		// 判断关联项目，如果没有对应的项目直接过滤生成多余数据
		DynamicObject insResultDyo = insResultDyosMap.get(detailId);
		if (Objects.isNull(insResultDyo)) {
			return;
		}
		if (ResManager
				.loadKDString("样本检验结果", "DataMigratHelper_6", SYSTEM_TYPE).equals(insResultDyo.getString("finspectioncontent"))) {
			return;
		}

		relRowParam.add(entryId);
		long pkId = getGuidID(allGuidId_qcpinspbill, ORM.create());
		relRowParam.add(pkId);
		relRowParam.add(i);
		relRowParam.add(exmapleId);
		String valDeter = "";
		BigDecimal valRat = null;
		String result = insResultSplitDyo.getString(fieldPre + i);
		String normType = insResultDyo.getString("fnormtype");
		if (StringUtils.equals("A", normType)) {
			// For norm type "A", a value with an optional sign, leading digits and at most one
			// decimal point is parsed; "-3.75" becomes -3.75, while ".5" and "1.2.3" stay
			// unparsed. The raw text goes into fvalratstr.
			if (StringUtils.isNotBlank(result) && result.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
				valRat = new BigDecimal(result);
			}
			relRowParam.add("");
			relRowParam.add(result);

		} else {
			// Other norm types store the value upper-cased as the determination text and leave
			// fvalratstr empty.
			if (StringUtils.isNotBlank(result)) {
				valDeter = result.toUpperCase();
			}
			relRowParam.add(valDeter);
			relRowParam.add("");
		}
		// 项目获取关联项目UUID
		relRowParam.add(insResultDyo.getString("fuquuid"));
		relRowParam.add(i);
		CheckProjectCaleFactory ckProjFactory = CheckProjectCaleFactory.getInstance();
		String matchFlag = "";
		Object matchFlagId = insResultDyo.get("fcomparison");
		// A comparison id of 0 means no match flag, so the strategy is requested with an empty
		// flag.
		if ((long) matchFlagId != 0) {
			matchFlag = matchFlagMap.get(matchFlagId).getString("number");
		}
		// Without a strategy for the flag and norm type, fjudge is stored as "".
		ICheckProjectCaleStrategy ckProjStrategy = ckProjFactory.getCkProjectStrategy(matchFlag, normType);
		if (Objects.nonNull(ckProjStrategy)) {
			CheckProjectCaleModel paramModel = new CheckProjectCaleModel(normType, matchFlag,
					insResultDyo.getString("fspecvalue"), insResultDyo.getBigDecimal("ftopvalue"),
					insResultDyo.getBigDecimal("fdownvalue"), valDeter, valRat);
			// 判断合格
			String measureJudgeRes = ckProjStrategy.judgmentResultMain(paramModel);
			relRowParam.add(measureJudgeRes);
		} else {
			relRowParam.add("");
		}
	}

	/**
	 * Sets fprojckval and fchoosesampqty to the entry's inspection quantity for each project row
	 * of a slice entry, then deletes the sample-inspection-result project rows of those entries.
	 * The delete runs only after the updates succeed and only when at least one update was built.
	 */
	private static UpgradeResult updateInsResultPro(List<Row> matRows, DynamicObjectCollection insResultDyos,
			String className, String appId) {
		DBRoute dbRoute = new DBRoute("qmc");
		String entityTableProj = "t_" + appId + "_inspsubresproj";
		String updateProSql =
				"update " + entityTableProj + " set fprojckval = ?,fchoosesampqty = ? where fentryid = ?";
		// The delete statement comes from a localized resource string with the table name filled
		// in.
		StringBuilder deleteProSql = new StringBuilder(String.format(ResManager
				.loadKDString("delete from %s where finspectioncontent = '样本检验结果'", "DataMigratHelper_8", SYSTEM_TYPE), entityTableProj));
		deleteProSql.append(" and fentryid in (")
				.append(getStringBySet(
						insResultDyos.stream().map(o -> o.getLong("fentryid")).collect(Collectors.toSet())))
				.append(")");
		List<Object[]> proParamList = new LinkedList<>();
		// An entry with several project rows adds the same update more than once.
		for (DynamicObject insResultDyo : insResultDyos) {
			List<Object> proRowParam = new LinkedList<>();
			long entryId = insResultDyo.getLong("fentryid");
			Optional<Row> matRowOpt =
					matRows.stream().filter(o -> o.getLong("fentryid") == entryId)
							.findFirst();
			if (!matRowOpt.isPresent()) {
				continue;
			}
			long rinsQty = matRowOpt.get().getLong("frinsqty");
			proRowParam.add(rinsQty);
			proRowParam.add(rinsQty);
			proRowParam.add(entryId);
			proParamList.add(proRowParam.toArray());
		}
		UpgradeResult result = new UpgradeResult();
		if (!CollectionUtils.isEmpty(proParamList)) {
			result = UpgradeSqlUtil.excuteSqlBatchNoTransaction(updateProSql, dbRoute,
					proParamList);
			if (result.isSuccess()) {
				result = UpgradeSqlUtil.excuteSqlNoTransaction(deleteProSql.toString(), dbRoute,
						null);
			}
		}
		return result;

	}

	/**
	 * 分页查询源单据主键
	 *
	 * @param className
	 * @param repairedataCfgMap 修复配置，取每次处理的单据数
	 * @param sb 查询语句
	 */
	private static DataSet getLimitFids(String className, Map<String, String> repairedataCfgMap, StringBuilder sb) {
		return DB.queryDataSet(className, new DBRoute("qmc"), sb.toString())
                .limit(0,  Integer.parseInt(repairedataCfgMap.get("oncenumberbill")));
	}

	/**
	 * dataset转动态对象集合
	 */
	private static DynamicObjectCollection getDyoByDataSet(ORM orm, DataSet sampleRows) {
		return orm.toPlainDynamicObjectCollection(sampleRows);
	}

	/**
	 * 批量获取从表实测值，上下限允许为空
	 */
	private static DynamicObjectCollection getInsResultDyos(ORM orm,
			DataSet insResultRows) {
		// The two bound properties are marked nullable so rows with no upper or lower bound can
		// keep null there.
		DynamicObjectCollection dynamicObjects = getDyoByDataSet(orm, insResultRows);
		dynamicObjects.forEach(o -> {
			DynamicSimpleProperty ftopvalue = (DynamicSimpleProperty) o.getDynamicObjectType().getProperties()
					.get("ftopvalue");
			DynamicSimpleProperty fdownvalue = (DynamicSimpleProperty) o.getDynamicObjectType().getProperties()
					.get("fdownvalue");
			ftopvalue.setEnableNull(true);
			fdownvalue.setEnableNull(true);
		});
		return dynamicObjects;
	}

	/**
	 * 从ID池取一个ID，池空时批量生成
	 */
	private static Long getGuidID(List<Long> allGuidID, ORM orm) {
		Long guidid = 0L;
		if (allGuidID.isEmpty()) {
			long[] guidIDLs = orm.genLongIds("qcp_inspecpbill", 10000);
			int idsLen = guidIDLs.length;
			List<Long> idLst = new ArrayList<>(10000);
			for (int i = 0; i < idsLen; i++) {
				Long id = guidIDLs[i];
				idLst.add(id);
			}
			allGuidID.addAll(idLst);
		}

		if (allGuidID.size() > 0) {
			guidid = allGuidID.get(0);
			allGuidID.remove(0);
		}
		return guidid;
	}

}
