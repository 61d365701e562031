/*
 * Stand-in for a SAE J2534 pass-thru device and its library, for machines without one.
 * It exports the PassThru functions that j2534/J2534Lib.kt declares, with the struct layouts
 * of PassThruMsg.kt and SByteArray.kt, and answers them from plain in-memory state: one
 * device, one channel, a loopback receive queue behind the channel's filters, and periodic
 * messages queued on read. No vehicle bus is behind it. Every id and count is 32 bits wide,
 * as JNA passes the interface's Int.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STATUS_NOERROR 0
#define ERR_INVALID_CHANNEL_ID 2
#define ERR_INVALID_PROTOCOL_ID 3
#define ERR_NULL_PARAMETER 4
#define ERR_FAILED 7
#define ERR_TIMEOUT 9
#define ERR_INVALID_TIME_INTERVAL 11
#define ERR_EXCEEDED_LIMIT 12
#define ERR_INVALID_MSG_ID 13
#define ERR_INVALID_IOCTL_ID 15
#define ERR_BUFFER_EMPTY 16
#define ERR_MSG_PROTOCOL_ID 21
#define ERR_INVALID_FILTER_ID 22
#define ERR_INVALID_BAUDRATE 25
#define ERR_INVALID_DEVICE_ID 26

#define READ_VBATT 0x03
#define FIVE_BAUD_INIT 0x04
#define FAST_INIT 0x05
#define CLEAR_TX_BUFFER 0x07
#define CLEAR_RX_BUFFER 0x08
#define CLEAR_PERIODIC_MSGS 0x09
#define CLEAR_MSG_FILTERS 0x0A

#define PASS_FILTER 1
#define BLOCK_FILTER 2
#define FLOW_CONTROL_FILTER 3

#define DEVICE_ID 1
#define CHANNEL_ID 2
#define QUEUE_SIZE 8
#define MAX_PERIODIC 10
#define MAX_FILTERS 10

typedef struct {
    uint32_t ProtocolID;
    uint32_t RxStatus;
    uint32_t TxFlags;
    uint32_t Timestamp;
    uint32_t DataSize;
    uint32_t ExtraDataIndex;
    uint8_t Data[4128];
} PASSTHRU_MSG;

typedef struct {
    uint32_t NumOfBytes;
    uint8_t *BytePtr;
} SBYTE_ARRAY;

typedef struct {
    int used;
    uint32_t interval_ms;
    uint64_t last_queued_ms;
    PASSTHRU_MSG msg;
} Periodic;

typedef struct {
    int used;
    uint32_t type;
    PASSTHRU_MSG mask;
    PASSTHRU_MSG pattern;
} Filter;

static int device_open;
static int channel_open;
static uint32_t channel_protocol;
static PASSTHRU_MSG queue[QUEUE_SIZE];
static int queue_head;
static int queue_count;
static Periodic periodic[MAX_PERIODIC];
static Filter filters[MAX_FILTERS];
static char last_error[80];

static int32_t fail(int32_t status, const char *text) {
    snprintf(last_error, sizeof last_error, "%s", text);
    return status;
}

static uint64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (uint64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void reset_channel(void) {
    queue_head = 0;
    queue_count = 0;
    memset(periodic, 0, sizeof periodic);
    memset(filters, 0, sizeof filters);
}

static int matches(const Filter *f, const PASSTHRU_MSG *m) {
    if (m->DataSize < f->mask.DataSize) return 0;
    for (uint32_t i = 0; i < f->mask.DataSize; i++) {
        if ((m->Data[i] & f->mask.Data[i]) != f->pattern.Data[i]) return 0;
    }
    return 1;
}

/* A message is received when some PASS filter matches it and no BLOCK filter does. */
static int passes(const PASSTHRU_MSG *m) {
    int pass = 0;
    for (int i = 0; i < MAX_FILTERS; i++) {
        if (!filters[i].used || !matches(&filters[i], m)) continue;
        if (filters[i].type == BLOCK_FILTER) return 0;
        if (filters[i].type == PASS_FILTER) pass = 1;
    }
    return pass;
}

/* Queues m for receiving when the filters let it through; 0 when the queue is full. */
static int loop_back(const PASSTHRU_MSG *m) {
    if (!passes(m)) return 1;
    if (queue_count == QUEUE_SIZE) return 0;
    PASSTHRU_MSG *slot = &queue[(queue_head + queue_count) % QUEUE_SIZE];
    *slot = *m;
    slot->Timestamp = (uint32_t) (now_ms() * 1000);
    queue_count++;
    return 1;
}

static int32_t check_channel(uint32_t channel_id) {
    if (!channel_open || channel_id != CHANNEL_ID) return fail(ERR_INVALID_CHANNEL_ID, "no such channel");
    return STATUS_NOERROR;
}

int32_t PassThruOpen(void *name, uint32_t *device_id) {
    (void) name;
    if (device_id == NULL) return fail(ERR_NULL_PARAMETER, "device id pointer is null");
    device_open = 1;
    channel_open = 0;
    reset_channel();
    *device_id = DEVICE_ID;
    return STATUS_NOERROR;
}

int32_t PassThruClose(uint32_t device_id) {
    if (!device_open || device_id != DEVICE_ID) return fail(ERR_INVALID_DEVICE_ID, "no such device");
    device_open = 0;
    channel_open = 0;
    return STATUS_NOERROR;
}

int32_t PassThruConnect(uint32_t device_id, uint32_t protocol_id, uint32_t flags,
                     uint32_t baud, uint32_t *channel_id) {
    (void) flags;
    if (!device_open || device_id != DEVICE_ID) return fail(ERR_INVALID_DEVICE_ID, "no such device");
    if (protocol_id < 1 || protocol_id > 10) return fail(ERR_INVALID_PROTOCOL_ID, "protocol not supported by the stub");
    if (baud == 0) return fail(ERR_INVALID_BAUDRATE, "baud rate 0");
    if (channel_id == NULL) return fail(ERR_NULL_PARAMETER, "channel id pointer is null");
    channel_open = 1;
    channel_protocol = (uint32_t) protocol_id;
    reset_channel();
    *channel_id = CHANNEL_ID;
    return STATUS_NOERROR;
}

int32_t PassThruDisconnect(uint32_t channel_id) {
    int32_t status = check_channel(channel_id);
    if (status != STATUS_NOERROR) return status;
    channel_open = 0;
    reset_channel();
    return STATUS_NOERROR;
}

int32_t PassThruReadMsgs(uint32_t channel_id, PASSTHRU_MSG *msgs, uint32_t *num_msgs, uint32_t timeout) {
    (void) timeout;
    int32_t status = check_channel(channel_id);
    if (status != STATUS_NOERROR) return status;
    if (msgs == NULL || num_msgs == NULL) return fail(ERR_NULL_PARAMETER, "message or count pointer is null");
    uint64_t now = now_ms();
    for (int i = 0; i < MAX_PERIODIC; i++) {
        if (periodic[i].used && now - periodic[i].last_queued_ms >= periodic[i].interval_ms) {
            loop_back(&periodic[i].msg);
            periodic[i].last_queued_ms = now;
        }
    }
    uint32_t n = 0;
    while (n < *num_msgs && queue_count > 0) {
        msgs[n++] = queue[queue_head];
        queue_head = (queue_head + 1) % QUEUE_SIZE;
        queue_count--;
    }
    *num_msgs = n;
    return n == 0 ? fail(ERR_BUFFER_EMPTY, "receive queue empty") : STATUS_NOERROR;
}

int32_t PassThruWriteMsgs(uint32_t channel_id, PASSTHRU_MSG *msgs, uint32_t *num_msgs, uint32_t timeout) {
    (void) timeout;
    int32_t status = check_channel(channel_id);
    if (status != STATUS_NOERROR) return status;
    if (msgs == NULL || num_msgs == NULL) return fail(ERR_NULL_PARAMETER, "message or count pointer is null");
    uint32_t wanted = *num_msgs;
    for (uint32_t i = 0; i < wanted; i++) {
        *num_msgs = i;
        if (msgs[i].ProtocolID != channel_protocol) return fail(ERR_MSG_PROTOCOL_ID, "message protocol differs from the channel's");
        if (!loop_back(&msgs[i])) return fail(ERR_TIMEOUT, "receive queue full");
    }
    *num_msgs = wanted;
    return STATUS_NOERROR;
}

int32_t PassThruStartPeriodicMsg(uint32_t channel_id, PASSTHRU_MSG *msg, uint32_t *msg_id, uint32_t interval) {
    int32_t status = check_channel(channel_id);
    if (status != STATUS_NOERROR) return status;
    if (msg == NULL || msg_id == NULL) return fail(ERR_NULL_PARAMETER, "message or id pointer is null");
    if (interval < 5 || interval > 65535) return fail(ERR_INVALID_TIME_INTERVAL, "interval outside 5..65535 ms");
    for (int i = 0; i < MAX_PERIODIC; i++) {
        if (periodic[i].used) continue;
        periodic[i].used = 1;
        periodic[i].interval_ms = (uint32_t) interval;
        periodic[i].last_queued_ms = now_ms();
        periodic[i].msg = *msg;
        *msg_id = i + 1;
        return STATUS_NOERROR;
    }
    return fail(ERR_EXCEEDED_LIMIT, "too many periodic messages");
}

int32_t PassThruStopPeriodicMsg(uint32_t channel_id, uint32_t msg_id) {
    int32_t status = check_channel(channel_id);
    if (status != STATUS_NOERROR) return status;
    if (msg_id < 1 || msg_id > MAX_PERIODIC || !periodic[msg_id - 1].used) return fail(ERR_INVALID_MSG_ID, "no such periodic message");
    periodic[msg_id - 1].used = 0;
    return STATUS_NOERROR;
}

int32_t PassThruStartMsgFilter(uint32_t channel_id, uint32_t type, PASSTHRU_MSG *mask, PASSTHRU_MSG *pattern,
                            PASSTHRU_MSG *flow_control, uint32_t *filter_id) {
    int32_t status = check_channel(channel_id);
    if (status != STATUS_NOERROR) return status;
    if (mask == NULL || pattern == NULL || filter_id == NULL || (type == FLOW_CONTROL_FILTER && flow_control == NULL)) {
        return fail(ERR_NULL_PARAMETER, "mask, pattern, flow control or id is null");
    }
    if (type < PASS_FILTER || type > FLOW_CONTROL_FILTER) return fail(ERR_FAILED, "unknown filter type");
    for (int i = 0; i < MAX_FILTERS; i++) {
        if (filters[i].used) continue;
        filters[i].used = 1;
        filters[i].type = (uint32_t) type;
        filters[i].mask = *mask;
        filters[i].pattern = *pattern;
        *filter_id = i + 1;
        return STATUS_NOERROR;
    }
    return fail(ERR_EXCEEDED_LIMIT, "too many filters");
}

int32_t PassThruStopMsgFilter(uint32_t channel_id, uint32_t filter_id) {
    int32_t status = check_channel(channel_id);
    if (status != STATUS_NOERROR) return status;
    if (filter_id < 1 || filter_id > MAX_FILTERS || !filters[filter_id - 1].used) return fail(ERR_INVALID_FILTER_ID, "no such filter");
    filters[filter_id - 1].used = 0;
    return STATUS_NOERROR;
}

int32_t PassThruIoctl(uint32_t id, uint32_t ioctl_id, void *input, void *output) {
    if (ioctl_id == READ_VBATT) {
        if (!device_open || id != DEVICE_ID) return fail(ERR_INVALID_DEVICE_ID, "no such device");
        if (output == NULL) return fail(ERR_NULL_PARAMETER, "output is null");
        const char *mv = getenv("J2534_STUB_VBATT_MV");
        *(uint32_t *) output = mv ? (uint32_t) strtoul(mv, NULL, 10) : 12000;
        return STATUS_NOERROR;
    }
    int32_t status = check_channel(id);
    if (status != STATUS_NOERROR) return status;
    switch (ioctl_id) {
    case CLEAR_TX_BUFFER:
        return STATUS_NOERROR;
    case CLEAR_RX_BUFFER:
        queue_head = 0;
        queue_count = 0;
        return STATUS_NOERROR;
    case CLEAR_PERIODIC_MSGS:
        memset(periodic, 0, sizeof periodic);
        return STATUS_NOERROR;
    case CLEAR_MSG_FILTERS:
        memset(filters, 0, sizeof filters);
        return STATUS_NOERROR;
    case FIVE_BAUD_INIT: {
        SBYTE_ARRAY *in = input, *out = output;
        if (in == NULL || out == NULL || in->NumOfBytes < 1) return fail(ERR_NULL_PARAMETER, "address or key buffer is null");
        if (in->BytePtr[0] != 0x33) return fail(ERR_TIMEOUT, "no answer at that address");
        out->BytePtr[0] = 0x08;
        out->BytePtr[1] = 0x08;
        out->NumOfBytes = 2;
        return STATUS_NOERROR;
    }
    case FAST_INIT: {
        PASSTHRU_MSG *in = input, *out = output;
        if (in == NULL || out == NULL) return fail(ERR_NULL_PARAMETER, "request or response is null");
        memset(out, 0, sizeof *out);
        out->ProtocolID = in->ProtocolID;
        out->DataSize = 3;
        out->Data[0] = (uint8_t) (in->Data[0] + 0x40);
        out->Data[1] = 0xEF;
        out->Data[2] = 0x8F;
        return STATUS_NOERROR;
    }
    default:
        return fail(ERR_INVALID_IOCTL_ID, "ioctl not supported by the stub");
    }
}

int32_t PassThruGetLastError(char *description) {
    if (description == NULL) return ERR_NULL_PARAMETER;
    snprintf(description, 80, "%s", last_error);
    return STATUS_NOERROR;
}

int32_t PassThruReadVersion(uint32_t device_id, char *firmware, char *dll, char *api) {
    if (!device_open || device_id != DEVICE_ID) return fail(ERR_INVALID_DEVICE_ID, "no such device");
    if (firmware == NULL || dll == NULL || api == NULL) return fail(ERR_NULL_PARAMETER, "version buffer is null");
    strcpy(firmware, "stub-1.0");
    strcpy(dll, "stub-1.0");
    strcpy(api, "04.04");
    return STATUS_NOERROR;
}
