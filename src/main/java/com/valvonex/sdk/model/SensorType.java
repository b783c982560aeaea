/*
 * Names each kind of collected data as an enum constant, with a string id and, for hardware-backed
 * constants, an Android Sensor type constant. Hardware lookups go through findByHardwareId. CPU
 * and memory key lookups normalize or prefix the key and then reach the private findById. Both
 * searches first check a static ConcurrentHashMap; on a miss they scan values() in declaration
 * order and cache the first match. Trigger status is a per-constant flag collected by
 * findTriggerSensors.
 */
package com.valvonex.sdk.model;

import android.hardware.Sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum SensorType
{
	/**
	 * Constants in this group pass an Android Sensor.TYPE_ constant as hardware id, so
	 * findByHardwareId can resolve framework sensor types back to them.
	 */
	ACCELEROMETER("accelerometer", Sensor.TYPE_ACCELEROMETER),
	MAGNETIC_FIELD("magnetic_field", Sensor.TYPE_MAGNETIC_FIELD),
	GYROSCOPE("gyroscope", Sensor.TYPE_GYROSCOPE),
	LIGHT("light", Sensor.TYPE_LIGHT),
	PRESSURE("pressure", Sensor.TYPE_PRESSURE),
	PROXIMITY("proximity", Sensor.TYPE_PROXIMITY),
	GRAVITY("gravity", Sensor.TYPE_GRAVITY),
	LINEAR_ACCELERATION("linear_acceleration", Sensor.TYPE_LINEAR_ACCELERATION),
	ROTATION_VECTOR("rotation_vector", Sensor.TYPE_ROTATION_VECTOR),
	RELATIVE_HUMIDITY("relative_humidity", Sensor.TYPE_RELATIVE_HUMIDITY),
	AMBIENT_TEMPERATURE("ambient_temperature", Sensor.TYPE_AMBIENT_TEMPERATURE),
	MAGNETIC_FIELD_UNCALIBRATED("magnetic_field_uncalibrated", Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
	GAME_ROTATION_VECTOR("game_rotation_vector", Sensor.TYPE_GAME_ROTATION_VECTOR),
	GYROSCOPE_UNCALIBRATED("gyroscope_uncalibrated", Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
	/**
	 * The only constant built with the trigger flag set, so findTriggerSensors returns just this
	 * one.
	 */
	SIGNIFICANT_MOTION("significant_motion", Sensor.TYPE_SIGNIFICANT_MOTION, true),
	GEOMAGNETIC_ROTATION_VECTOR("geomagnetic_rotation_vector", Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR),
	POSE_6DOF("pose_6dof", Sensor.TYPE_POSE_6DOF),
	STATIONARY_DETECT("stationary_detect", Sensor.TYPE_STATIONARY_DETECT),
	MOTION_DETECT("motion_detect", Sensor.TYPE_MOTION_DETECT),
	LOW_LATENCY_OFFBODY_DETECT("low_latency_offbody_detect", Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT),
	ACCELEROMETER_UNCALIBRATED("accelerometer_uncalibrated", Sensor.TYPE_ACCELEROMETER_UNCALIBRATED),

	/**
	 * From here on constants have no hardware id; it stays null, and findByHardwareId skips them.
	 */
	CALCULATED_ALTITUDE("calculated_altitude"),
	CALCULATED_ANGLE_CHANGE("calculated_angle_change"),
	CALCULATED_INCLINATION("calculated_inclination"),
	CALCULATED_ORIENTATION("calculated_orientation"),
	CALCULATED_ROTATION_MATRIX_FROM_VECTOR("calculated_rotation_matrix_from_vector"),
	CALCULATED_ROTATION_MATRIX_I("calculated_rotation_matrix_i"),
	CALCULATED_ROTATION_MATRIX_R("calculated_rotation_matrix_r"),
	CALCULATED_QUATERNION("calculated_quaternion"),

	LOCATION_ACCURACY("location_accuracy"),
	LOCATION_ALTITUDE("location_altitude"),
	LOCATION_BEARING("location_bearing"),
	LOCATION_BEARING_ACCURACY_DEGREES("location_bearing_accuracy_degrees"),
	LOCATION_ELAPSED_REALTIME_NANOS("location_elapsed_realtime_nanos"),
	LOCATION_ELAPSED_REALTIME_UNCERTAINTY_NANOS("location_elapsed_realtime_uncertainty_nanos"),
	LOCATION_LATITUDE("location_latitude"),
	LOCATION_LONGITUDE("location_longitude"),
	LOCATION_PROVIDER("location_provider"),
	LOCATION_SPEED("location_speed"),
	LOCATION_SPEED_ACCURACY_METERS_PER_SEC("location_speed_accuracy_meters_per_second"),
	LOCATION_VERTICAL_ACCURACY_METERS("location_vertical_accuracy_meters"),

	APP_LIST("app_list"),

	BUILD_BOARD("build_board"),
	BUILD_BOOTLOADER("build_bootloader"),
	BUILD_BRAND("build_brand"),
	BUILD_DEVICE("build_device"),
	BUILD_DISPLAY("build_display"),
	BUILD_FINGERPRINT("build_fingerprint"),
	BUILD_FINGERPRINT_PARTITIONS("build_fingerprint_partitions"),
	BUILD_RADIO_VERSION("build_radio_version"),
	BUILD_HARDWARE("build_hardware"),
	BUILD_HOST("build_host"),
	BUILD_ID("build_id"),
	BUILD_MANUFACTURER("build_manufacturer"),
	BUILD_MODEL("build_model"),
	BUILD_PRODUCT("build_product"),
	BUILD_SUPPORTED_32_BIT_ABIS("build_supported_32_bit_abis"),
	BUILD_SUPPORTED_64_BIT_ABIS("build_supported_64_bit_abis"),
	BUILD_SUPPORTED_ABIS("build_supported_abis"),
	BUILD_TAGS("build_tags"),
	BUILD_TIME("build_time"),
	BUILD_TYPE("build_type"),
	BUILD_USER("build_user"),

	BUILD_VERSION_BASE_OS("build_version_base_os"),
	BUILD_VERSION_CODENAME("build_version_codename"),
	BUILD_VERSION_INCREMENTAL("build_version_incremental"),
	BUILD_VERSION_PREVIEW_SDK_INT("build_version_preview_sdk_int"),
	BUILD_VERSION_RELEASE("build_version_release"),
	/**
	 * The id leaves out the word release, so lookups must use this id string rather than the
	 * constant name.
	 */
	BUILD_VERSION_RELEASE_OR_CODENAME("build_version_or_codename"),
	BUILD_VERSION_SDK_INT("build_version_sdk_int"),
	BUILD_VERSION_SECURITY_PATCH("build_version_security_patch"),

	CPU_PROCESSOR("cpu_processor"),
	CPU_FEATURES("cpu_features"),

	// ARM specific
	CPU_IMPLEMENTER("cpu_implementer"),
	CPU_ARCHITECTURE("cpu_architecture"),
	CPU_VARIANT("cpu_variant"),
	CPU_PART("cpu_part"),
	CPU_REVISION("cpu_revision"),

	/**
	 * Memory ids keep mixed case after the mem_ prefix, and findMemSensorTypeByKey does no case
	 * folding, so a key such as MemTotal matches while memtotal does not.
	 */
	MEM_TOTAL("mem_MemTotal"),
	MEM_FREE("mem_MemFree"),
	MEM_AVAILABLE("mem_MemAvailable"),
	MEM_BUFFERS("mem_Buffers"),
	MEM_CACHED("mem_Cached"),
	MEM_SWAP_CACHED("mem_SwapCached"),
	MEM_ACTIVE("mem_Active"),
	MEM_INACTIVE("mem_Inactive"),
	MEM_ACTIVE_ANON("mem_Active(anon)"),
	MEM_INACTIVE_ANON("mem_Inactive(anon)"),
	MEM_ACTIVE_FILE("mem_Active(file)"),
	MEM_INACTIVE_FILE("mem_Inactive(file)"),
	MEM_UNEVICTABLE("mem_Unevictable"),
	MEM_MLOCKED("mem_Mlocked"),
	MEM_SWAP_TOTAL("mem_SwapTotal"),
	MEM_SWAP_FREE("mem_SwapFree"),
	MEM_DIRTY("mem_Dirty"),
	MEM_WRITEBACK("mem_Writeback"),
	MEM_ANON_PAGES("mem_AnonPages"),
	MEM_MAPPED("mem_Mapped"),
	MEM_SHMEM("mem_Shmem"),
	MEM_SLAB("mem_Slab"),
	MEM_K_S_RECLAIMABLE("mem_kSReclaimable"),
	MEM_S_UNRECLAIM("mem_SUnreclaim"),
	MEM_K_KERNEL_STACK("mem_kKernelStack"),
	MEM_K_PAGE_TABLES("mem_kPageTables"),
	MEM_NFS_UNSTABLE("mem_NFS_Unstable"),
	MEM_BOUNCE("mem_Bounce"),
	MEM_WRITEBACK_TMP("mem_WritebackTmp"),
	MEM_COMMIT_LIMNIT("mem_CommitLimit"),
	MEM_COMMITTED_AS("mem_Committed_AS"),
	MEM_VMALLOC_TOTAL("mem_VmallocTotal"),
	MEM_VMALLOC_USED("mem_VmallocUsed"),
	MEM_VMALLOC_CHUNK("mem_VmallocChunk"),

	NETWORK_MAC_ADDRESS("network_mac_address");

	/**
	 * Lazily filled caches keyed by hardware id and by string id; misses are never stored, so an
	 * unknown key rescans values() on every call.
	 */
	private static Map<Integer, SensorType> hardwareIdLookupMap = new ConcurrentHashMap<>();
	private static Map<String, SensorType> idLookupMap = new ConcurrentHashMap<>();

	private String id;
	private Integer hardwareId;
	private boolean isTriggerSensor;

	/**
	 * Full constructor; the shorter ones default isTriggerSensor to false and hardwareId to null.
	 */
	SensorType(String id, Integer hardwareId, boolean isTriggerSensor)
	{
		this.id = id;
		this.hardwareId = hardwareId;
		this.isTriggerSensor = isTriggerSensor;
	}

	SensorType(String id, Integer hardwareId)
	{
		this(id, hardwareId, false);
	}

	SensorType(String id)
	{
		this(id, null);
	}

	/**
	 * The int argument is boxed for the cache and for the comparison, and Integer.equals compares
	 * values, so Sensor.TYPE_GYROSCOPE resolves to GYROSCOPE; returns null when no constant
	 * matches.
	 */
	public static SensorType findByHardwareId(int hardwareId)
	{
		SensorType sensorType = hardwareIdLookupMap.get(hardwareId);

		if(sensorType != null)
		{
			return sensorType;
		}

		for(SensorType aSensorType : values())
		{
			// The null check is needed because constants without hardware ids would otherwise
			// throw on equals.
			if(aSensorType.getHardwareId() != null && aSensorType.getHardwareId().equals(hardwareId))
			{
				hardwareIdLookupMap.put(hardwareId, aSensorType);
				return aSensorType;
			}
		}

		return null;
	}

	/**
	 * Exact, case-sensitive match on id; returns null when nothing matches.
	 */
	private static SensorType findById(String id)
	{
		SensorType sensorType = idLookupMap.get(id);

		if(sensorType != null)
		{
			return sensorType;
		}

		for(SensorType aSensorType : values())
		{
			if(aSensorType.getId().equals(id))
			{
				idLookupMap.put(id, aSensorType);
				return aSensorType;
			}
		}

		return null;
	}

	/**
	 * Lowercases the key, turns spaces into underscores and adds the cpu_ prefix only when it is
	 * absent. For example, CPU implementer becomes cpu_implementer and resolves to
	 * CPU_IMPLEMENTER, and features becomes cpu_features. A key like model name becomes
	 * cpu_model_name, matches no id and returns null.
	 */
	public static SensorType findCpuSensorTypeByKey(String key)
	{
		// Only space characters are replaced; tabs or other whitespace stay and then match no id.
		key = key.toLowerCase().replaceAll(" ", "_");

		if(!key.startsWith("cpu_"))
		{
			key = "cpu_" + key;
		}

		return findById(key);
	}

	/**
	 * Builds a fresh list on every call by scanning all constants, so callers may change it
	 * without affecting later results.
	 */
	public static List<SensorType> findTriggerSensors()
	{
		List<SensorType> triggerSensors = new ArrayList<>();

		for(SensorType sensorType : SensorType.values())
		{
			if(sensorType.isTriggerSensor)
			{
				triggerSensors.add(sensorType);
			}
		}

		return triggerSensors;
	}

	/**
	 * Prefixes mem_ without normalizing, so MemTotal yields mem_MemTotal and MEM_TOTAL, while null
	 * yields mem_null, which matches nothing and returns null.
	 */
	public static SensorType findMemSensorTypeByKey(String key)
	{
		key = "mem_" + key;

		return findById(key);
	}

	/**
	 * Null for constants declared without a hardware id, which covers every group after the
	 * framework sensors.
	 */
	public Integer getHardwareId()
	{
		return hardwareId;
	}

	public String getId()
	{
		return id;
	}

	public boolean isTriggerSensor()
	{
		return isTriggerSensor;
	}
}
